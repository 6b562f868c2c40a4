package rs.lib.mp.pixi;

/**
 * An object that draws itself with its own GL calls, outside the sprite batch. The renderer skips
 * it when its hit rect lies wholly off screen.
 */
public abstract class RenderableObject extends DisplayObject {
    private Rectangle hitRect;

    /** A copy, in this object's own coordinates; null means never culled. */
    public Rectangle getHitRect() {
        return hitRect == null ? null : hitRect.copy();
    }

    public void setHitRect(Rectangle hitRect) { this.hitRect = hitRect; }

    /**
     * Maps a rectangle given in the coordinates that x and y live in (the parent's) to global
     * coordinates, as its bounding box.
     */
    public Rectangle rectLocalToGlobal(Rectangle r) {
        Rectangle out = new Rectangle();
        if (parent == null) {
            out.set(r);
            return out;
        }
        return mapRect(parent.getWorldTransform(), r, out);
    }

    public abstract void render(MpPixiRenderer renderer, float[] projection);
}
