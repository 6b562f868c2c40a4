package rs.lib.mp.pixi;

/**
 * A container whose children are its own business: a landscape part never fills it.
 */
public class LeafContainer extends Container {
}
