package rs.lib.mp.pixi;

/**
 * A quad showing a region of a texture. The batch shader draws texture * overlay + colors, so the
 * overlay tints (its alpha carries the object's alpha) and colors add.
 */
public class TextureSprite extends DisplayObject {
    private TextureRegion region;
    private int textureId;
    private int blendKey;
    private boolean premultiplied;
    /** Null: the quad is the region's frame at 0,0. */
    private float[] vertices;
    private final float[] overlay = new float[]{1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
    private final float[] colors = new float[16];

    public TextureSprite() {
    }

    public TextureSprite(TextureRegion region) {
        this.region = region;
    }

    public TextureRegion getRegion() { return region; }
    public void setRegion(TextureRegion region) { this.region = region; }
    public int getTextureId() { return textureId; }
    public void setTextureId(int textureId) { this.textureId = textureId; }
    public int getBlendKey() { return blendKey; }
    public void setBlendKey(int blendKey) { this.blendKey = blendKey; }
    /** True when the texture's colors are premultiplied by alpha. */
    public boolean getPremultiplied() { return premultiplied; }
    public void setPremultiplied(boolean premultiplied) { this.premultiplied = premultiplied; }
    public float[] getVertices() { return vertices; }
    public void setVertices(float[] vertices) { this.vertices = vertices; }
    public float[] getOverlay() { return overlay; }
    public float[] getColors() { return colors; }

    /** The tint times the multipliers goes to the overlay, the offsets to colors. */
    @Override
    protected void updateColor() {
        float[] t = requestColorTransform();
        int color = getColor();
        for (int i = 0; i < 4; i++) {
            overlay[i * 4] = ((color >> 16) & 0xFF) / 255f * t[0];
            overlay[i * 4 + 1] = ((color >> 8) & 0xFF) / 255f * t[1];
            overlay[i * 4 + 2] = (color & 0xFF) / 255f * t[2];
            overlay[i * 4 + 3] = t[3];
            System.arraycopy(t, 4, colors, i * 4, 4);
        }
    }
}
