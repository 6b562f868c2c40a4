package ui.layout


/**
 * The base of a container's layout; the plain one places children as they are.
 */
open class OldLayout {
    /** Places the children of [container] on a screen of [width] x [height]. */
    open fun apply(container: LayoutContainer, width: Float, height: Float) {
    }
}
