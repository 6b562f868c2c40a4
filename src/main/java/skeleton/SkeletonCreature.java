package skeleton;

import app.model.LandscapeContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import landscape.LandscapeView;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineObject;
import spinebody.SpineBodyController;

/** An actor shown by a skeleton body, which loads when the creature is made. */
public class SkeletonCreature extends Actor2d {
    private final LandscapeContext context;
    private final SpineBodyController body;
    private LandscapeView landscapeView;

    public SkeletonCreature(LandscapeContext context, SpineBodyController body) {
        this.context = context;
        this.body = body;
        addChild(body.getView());
        body.load();
    }

    public LandscapeContext getContext() { return context; }
    public SpineBodyController getBody() { return body; }
    public LandscapeView getLandscapeView() { return landscapeView; }
    public void setLandscapeView(LandscapeView value) { landscapeView = value; }

    @Override
    public DisplayObject getContent() { return body.getView(); }

    /** Runs callback once the body is loaded: at once, since it loads when the creature is made. */
    public void onReady(Function0<Unit> callback) { callback.invoke(); }

    public Function0<Unit> getOnReady() { return null; }

    public void setOnReady(Function0<Unit> callback) { onReady(callback); }

    /** One frame of dt ms: the body's animation advances, then the script runs. */
    @Override
    public void tick(long dt) {
        if (isDisposed()) return;
        SpineObject spine = body.getView();
        spine.update(dt * 0.001f);
        super.tick(dt);
    }
}
