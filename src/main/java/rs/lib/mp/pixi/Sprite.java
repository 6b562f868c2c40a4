package rs.lib.mp.pixi;

/**
 * An untextured quad filled with per-corner colors.
 */
public class Sprite extends DisplayObject {
    private int textureId;
    private int blendKey;
    /** x, y of the 4 corners: top-left, top-right, bottom-right, bottom-left. */
    private float[] vertices;
    /** rgba of the 4 corners. */
    private final float[] colors = new float[]{1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};

    public int getTextureId() { return textureId; }
    public void setTextureId(int textureId) { this.textureId = textureId; }
    /** 0 blends normally; any other key blends additively. */
    public int getBlendKey() { return blendKey; }
    public void setBlendKey(int blendKey) { this.blendKey = blendKey; }
    public float[] getVertices() { return vertices; }
    public void setVertices(float[] vertices) { this.vertices = vertices; }
    public float[] getColors() { return colors; }

    /** The tint goes through the color transform into the corner colors. */
    @Override
    protected void updateColor() {
        float[] t = requestColorTransform();
        int color = getColor();
        for (int i = 0; i < 4; i++) {
            colors[i * 4] = ((color >> 16) & 0xFF) / 255f * t[0] + t[4];
            colors[i * 4 + 1] = ((color >> 8) & 0xFF) / 255f * t[1] + t[5];
            colors[i * 4 + 2] = (color & 0xFF) / 255f * t[2] + t[6];
            colors[i * 4 + 3] = t[3] + t[7];
        }
    }
}
