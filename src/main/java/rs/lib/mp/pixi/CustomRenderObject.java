package rs.lib.mp.pixi;

/**
 * An object that draws itself and its content with raw GL; the renderer does not walk into it.
 */
public abstract class CustomRenderObject extends DisplayObject {
    public abstract void render(MpPixiRenderer renderer);
}
