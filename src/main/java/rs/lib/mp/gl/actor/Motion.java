package rs.lib.mp.gl.actor;

import app.gl.Point;

/** An actor's motion: its velocity (x and z per second) and the walking speed it steers at. */
public class Motion {
    private final Point velocity = new Point(0f, 0f);
    private float speed;

    public Point getVelocity() { return velocity; }
    public void setVelocity(Point value) { velocity.set(value); }
    public float getSpeed() { return speed; }
    public void setSpeed(float value) { speed = value; }
}
