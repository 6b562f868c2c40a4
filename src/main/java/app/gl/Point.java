package app.gl;

/**
 * A 2D point or vector. On the ground, y is the depth, which getZ() also reads.
 */
public class Point {
    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Both coordinates set to v. */
    public Point(float v) {
        this(v, v);
    }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getZ() { return y; }

    public void set(Point p) {
        x = p.x;
        y = p.y;
    }

    public Point minus(Point p) { return new Point(x - p.x, y - p.y); }

    public Point times(float k) { return new Point(x * k, y * k); }

    /** This plus p. */
    public Point offset(Point p) { return new Point(x + p.x, y + p.y); }

    public float length() { return (float) Math.sqrt(x * x + y * y); }
}
