package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import scripts.ActorScript;

/**
 * A character of a landscape: a display node placed by its world position (x across, y up, z in
 * depth), facing 1 (towards -x) or 2 (towards +x), driven by its script once per frame.
 */
public class Actor2d extends Container {
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = 2;
    private float scale = 1f;
    private ActorScript script;
    private WalkPath walkPath = new WalkPath();
    private boolean disposed;

    public float getWorldX() { return worldX; }
    public void setWorldX(float value) { worldX = value; updatePosition(); }
    public float getWorldY() { return worldY; }
    public void setWorldY(float value) { worldY = value; updatePosition(); }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float value) { worldZ = value; updatePosition(); }

    /** Places the actor at screen x, which the world maps one to one. */
    public void setScreenX(float x) { setWorldX(x); }

    public int getDirection() { return direction; }
    public void setDirection(int value) { direction = value; updatePosition(); }
    /** +1 when facing +x, -1 otherwise. */
    public int getDirectionSign() { return direction == 2 ? 1 : -1; }

    public float getScale() { return scale; }
    public void setScale(float value) { scale = value; updatePosition(); }

    public ActorScript getScript() { return script; }

    /** Installs and starts the script; the one it replaces is cancelled. */
    public void setScript(ActorScript value) {
        if (script == value) return;
        if (script != null) script.cancel();
        script = value;
        if (value != null) value.start();
    }

    /** The display that shows the actor (its body). */
    public DisplayObject getContent() { return this; }

    /** The waypoints the actor walks between. */
    public WalkPath getWalkPath() { return walkPath; }
    public void setWalkPath(WalkPath value) { walkPath = value; }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (script != null) script.dispose();
        Container parent = getParent();
        if (parent != null) parent.removeChild(this);
    }

    /** One frame of dt ms: the script runs. */
    public void tick(long dt) {
        if (disposed) return;
        if (script != null && script.isActive()) script.update(dt);
    }

    /** Maps the world position to the display: x across, y up from the ground line z. */
    protected void updatePosition() {
        setX(worldX);
        setY(worldZ - worldY);
        setScaleX(scale * (direction == 2 ? 1 : -1));
        setScaleY(scale);
    }
}
