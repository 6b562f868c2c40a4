package rs.lib.mp.pixi;

import app.gl.Point;

/**
 * A node of the display tree. Its local transform is x, y, scale and rotation; the world values
 * (transform, alpha, visibility, clip) are worked out from the parent chain when read.
 */
public class DisplayObject {
    private String name;
    Container parent;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float alpha = 1f;
    private float pseudoZ;
    private boolean visible = true;
    private int color = 0xFFFFFF;
    /** rgba multipliers, then rgba offsets. */
    protected float[] colorTransform;
    private DisplayObject mask;
    private Rectangle clipRect;
    /** a, b, tx, c, d, ty: x' = a*x + b*y + tx, y' = c*x + d*y + ty. */
    private final float[] worldTransform = new float[6];
    private final Rectangle worldClipRect = new Rectangle();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Container getParent() { return parent; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public float getRotation() { return rotation; }
    /** In radians. */
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getPseudoZ() { return pseudoZ; }
    public void setPseudoZ(float pseudoZ) { this.pseudoZ = pseudoZ; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public DisplayObject getMask() { return mask; }
    public void setMask(DisplayObject mask) { this.mask = mask; }
    /** A clip in this object's own coordinates, or null to take the parent's. */
    public Rectangle getClipRect() { return clipRect; }
    public void setClipRect(Rectangle clipRect) { this.clipRect = clipRect; }

    public int getColor() { return color; }

    /** An rgb tint, 0xFFFFFF for none. */
    public void setColor(int color) {
        this.color = color;
        updateColor();
    }

    /**
     * The object's color transform (rgba multipliers, rgba offsets), created as the identity.
     * Changes show after applyColorTransform().
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    public void applyColorTransform() {
        updateColor();
    }

    /** Writes color and colorTransform into what the renderer reads. */
    protected void updateColor() {
    }

    public boolean isWorldVisible() {
        return visible && (parent == null || parent.isWorldVisible());
    }

    public float getWorldAlpha() {
        return parent == null ? alpha : alpha * parent.getWorldAlpha();
    }

    public float[] getWorldTransform() {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float a = cos * scaleX, b = -sin * scaleY, c = sin * scaleX, d = cos * scaleY;
        float[] w = worldTransform;
        if (parent == null) {
            w[0] = a; w[1] = b; w[2] = x;
            w[3] = c; w[4] = d; w[5] = y;
        } else {
            float[] p = parent.getWorldTransform();
            w[0] = p[0] * a + p[1] * c;
            w[1] = p[0] * b + p[1] * d;
            w[2] = p[0] * x + p[1] * y + p[2];
            w[3] = p[3] * a + p[4] * c;
            w[4] = p[3] * b + p[4] * d;
            w[5] = p[3] * x + p[4] * y + p[5];
        }
        return w;
    }

    /**
     * The clip in global coordinates: the own clip rect mapped to global space and cut by the
     * parent's, else the parent's. Never null; an area of 0 means no clip.
     */
    public Rectangle getWorldClipRect() {
        Rectangle parentClip = parent == null ? null : parent.getWorldClipRect();
        if (clipRect != null) {
            mapRect(getWorldTransform(), clipRect, worldClipRect);
            if (parentClip != null && parentClip.getArea() > 0) worldClipRect.intersect(parentClip);
        } else if (parentClip != null) {
            worldClipRect.set(parentClip);
        } else {
            worldClipRect.set(0f, 0f, 0f, 0f);
        }
        return worldClipRect;
    }

    /** Maps a global point into this object's coordinates; the result is written to out. */
    public Point globalToLocal(Point global, Point out) {
        float[] m = getWorldTransform();
        float det = m[0] * m[4] - m[1] * m[3];
        float gx = global.getX() - m[2];
        float gy = global.getY() - m[5];
        out.setX((m[4] * gx - m[1] * gy) / det);
        out.setY((m[0] * gy - m[3] * gx) / det);
        return out;
    }

    /** The bounding box of r mapped through the 2x3 transform m, written to out. */
    static Rectangle mapRect(float[] m, Rectangle r, Rectangle out) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float px = (i == 1 || i == 2) ? r.getX() + r.getWidth() : r.getX();
            float py = i >= 2 ? r.getY() + r.getHeight() : r.getY();
            float gx = m[0] * px + m[1] * py + m[2];
            float gy = m[3] * px + m[4] * py + m[5];
            minX = Math.min(minX, gx); maxX = Math.max(maxX, gx);
            minY = Math.min(minY, gy); maxY = Math.max(maxY, gy);
        }
        out.set(minX, minY, maxX - minX, maxY - minY);
        return out;
    }
}
