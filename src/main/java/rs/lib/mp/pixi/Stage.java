package rs.lib.mp.pixi;

/**
 * The root of a renderer's display tree.
 */
public class Stage extends Container {
    /** rgb, 0..1; the frame is cleared to it. */
    private final float[] backgroundColor = new float[]{0f, 0f, 0f};
    private final Camera camera = new Camera();

    public float[] getBackgroundColor() { return backgroundColor; }
    public Camera getCamera() { return camera; }

    /** The visible area of the stage, in stage pixels. */
    public static class Camera {
        private float width;
        private float height;

        public float getWidth() { return width; }
        public float getHeight() { return height; }

        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
