package rs.lib.mp.gl.actor;

import app.gl.Point;

/** A numbered ground point; its position is (world x, world z). */
public class Waypoint {
    private final int id;
    private final Point position;

    public Waypoint(int id, Point position) {
        this.id = id;
        this.position = position;
    }

    public int getId() { return id; }
    public Point getPosition() { return position; }
}
