/*
 * Drives one outing frame by frame: update first applies any state left by requestState, then
 * updateAnim advances the current state and moves the actor by the motion velocity. applyState
 * enters a state. Mode, skeleton and dress steps move on to the next plan step within the same
 * call. WALK, WAIT, HOME_IN, HOME_OUT and DOOR_CLOSE are polled each frame until done. onActivate
 * clears the per-run state and fills the plan through an overridable hook chain, so the first step
 * starts on the following update. Clip entries and names are cached per track so that completion
 * can be polled.
 */
package app.workout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.creature.Host;
import app.creature.HostProvider;
import app.gl.Point;
import app.model.LandscapeContext;
import core.Clock;
import kotlin.Pair;
import kotlin.random.Random;
import kotlin.random.RandomKt;
import landscape.LandscapeView;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.gl.actor.Motion;
import rs.lib.mp.gl.actor.WalkPath;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineTrackEntry;
import scripts.ActorScript;
import skeleton.SkeletonCreature;

/**
 * The grandpa's outing from his home: a plan of (state, argument) steps run one after another.
 * States below 2000 are the walk vocabulary kept here (walk to a waypoint, wait, walk or run mode,
 * skeleton and outfit, leave and enter the home, finish); subclasses add states from 2000 up.
 * Each state ends by requesting state 3, which takes the next step of the plan.
 */
public class HomeWalkActor extends ActorScript {
    /**
     * State codes used by applyState and stored as the first half of each plan step; getStateName
     * turns each one back into its name.
     */
    public static final int WALK = 1;
    public static final int NEXT = 3;
    public static final int WAIT = 4;
    public static final int FINISH = 5;
    public static final int WALK_MODE = 8;
    public static final int RUN_MODE = 9;
    public static final int SKELETON = 1001;
    public static final int DRESS = 1002;
    public static final int DRESS_SWIM = 1003;
    public static final int HOME_IN = 1004;
    public static final int HOME_OUT = 1005;
    public static final int DOOR_CLOSE = 1006;

    /**
     * Speeds are in world units per second, because updateAnim multiplies the velocity by the
     * frame time in seconds: at WALK_SPEED a 16 ms frame moves the actor 0.64 units.
     */
    public static final float WALK_SPEED = 40f;
    public static final float RUN_SPEED = 120f;
    /**
     * Seconds of cross-fade given to every clip change, unless getMixDuration is overridden.
     */
    private static final float MIX_DURATION = 0.2f;
    /**
     * Spine slot names for hand slots 0 and 1; carriedItems and the items map use the same
     * indices.
     */
    private static final String[] HAND_SLOTS = {"object", "object_l"};
    /**
     * Marks that no request is pending; Integer.MIN_VALUE leaves 0 and every real state free to be
     * requested.
     */
    private static final int NO_REQUEST = Integer.MIN_VALUE;

    private final Dog parent;
    private final SkeletonCreature creature;
    /**
     * Steps still to run, taken from the front by next; each pair is (state, argument).
     */
    private final List<Pair<Integer, Integer>> plan = new ArrayList<>();
    /**
     * The last entry and clip name set on each of the three tracks by playAnimationOnTrack; the
     * two arrays are kept in step and cleared together.
     */
    private final SpineTrackEntry[] trackEntries = new SpineTrackEntry[3];
    private final String[] trackAnimNames = {"", "", ""};
    private final boolean[] carriedItems = new boolean[HAND_SLOTS.length];
    /**
     * Maps a carried item's name to its hand slot, so removeItem can find the slot by name.
     */
    private final Map<String, Integer> items = new HashMap<>();
    private final Motion motion = new Motion();
    private final Random random;
    private int currentState;
    private int stateArg;
    private int phase;
    /**
     * In WAIT, the milliseconds left; updateAnim counts it down.
     */
    private long stateTime;
    private int walkMode = 1;
    /**
     * The facing the script works with, where 2 faces +x; the creature shows it only after
     * applyDirection.
     */
    private int direction = 2;
    /**
     * The facing to take once the phase 0 turn clip completes.
     */
    private int turnDirection;
    private boolean looping;
    private boolean running;
    private boolean carriesItem;
    private boolean outdoorWeather;
    private boolean logEnabled;
    /**
     * Time scale for the home and door clips only; the walk, run and turn clips are not given it.
     */
    private float walkTimeScale = 1f;
    /**
     * The state that update applies next; requestedArg is read only together with it.
     */
    private int requestedState = NO_REQUEST;
    private int requestedArg;
    /**
     * Entry of the last door clip, or null when the world has no door; DOOR_CLOSE waits on it.
     */
    private SpineTrackEntry doorEntry;

    public HomeWalkActor(Dog parent, SkeletonCreature actor) {
        this.parent = parent;
        this.creature = actor;
        random = RandomKt.Random(Clock.INSTANCE.now());
    }

    // ----- configuration

    /** Walk gait: 0 the plain "walk_normal" clip, 1 the walk clip of the grandpa skeleton. */
    public void setWalkMode(int mode) { walkMode = mode; }

    public boolean isLooping() { return looping; }
    public void setLooping(boolean value) { looping = value; }

    public float getWalkTimeScale() { return walkTimeScale; }
    public void setWalkTimeScale(float value) { walkTimeScale = value; }

    public void setCarriesItem(boolean value) { carriesItem = value; }
    public void setOutdoorWeather(boolean value) { outdoorWeather = value; }

    public boolean isLogEnabled() { return logEnabled; }
    public void setLogEnabled(boolean value) { logEnabled = value; }

    // ----- state

    public int getCurrentState() { return currentState; }
    public void setCurrentState(int value) { currentState = value; }

    public int getStateArg() { return stateArg; }
    public void setStateArg(int value) { stateArg = value; }

    /** Within a walk: 0 turning, 1 walking, 2 arrived. */
    public int getPhase() { return phase; }
    public void setPhase(int value) { phase = value; }

    public long getStateTime() { return stateTime; }
    public void setStateTime(long value) { stateTime = value; }

    public List<Pair<Integer, Integer>> getPlan() { return plan; }
    /**
     * Other names for the same list: both return plan itself, so a change made through either one
     * changes the steps that next takes.
     */
    public List<Pair<Integer, Integer>> getSequence() { return getPlan(); }
    public List<Pair<Integer, Integer>> getTasks() { return getPlan(); }

    /** Enters state now. */
    public void setState(int state) { setState(state, 0); }

    public void setState(int state, int arg) {
        // Does nothing while the script is not active, so no step is entered on an inactive
        // script.
        if (!isActive()) return;
        applyState(state, arg);
    }

    /** Enters state at the start of the next update; the last request wins. */
    public void requestState(int state) { requestState(state, 0); }

    public void requestState(int state, int arg) {
        // Only one request is kept; update applies it on its next call, before that frame's
        // animation.
        requestedState = state;
        requestedArg = arg;
    }

    protected void applyState(int state, int arg) {
        // NEXT leaves currentState and stateArg alone; the state entered by the step it takes
        // overwrites them.
        if (state != NEXT) {
            currentState = state;
            stateArg = arg;
        }
        switch (state) {
            case NEXT:
                next();
                break;
            case WALK:
                startWalk(arg);
                break;
            case WAIT:
                stateTime = arg;
                break;
            case FINISH:
                finish();
                break;
            case WALK_MODE:
            case RUN_MODE:
                running = state == RUN_MODE;
                // Mode, skeleton and dress steps finish at once: setState(NEXT) takes the next
                // step inside this call, so each such step in a row nests one call deeper.
                setState(NEXT);
                break;
            case SKELETON:
                // stopAnimation also empties the clip-name cache, so a clip with the same name
                // still starts on the new skeleton.
                stopAnimation();
                getSpine().setSkeleton("grandpa.skel");
                setState(NEXT);
                break;
            case DRESS:
            case DRESS_SWIM:
                // With no parent the season is "normal", which gives "normal_outdoor" when
                // outdoorWeather is set and "normal" otherwise; DRESS_SWIM gives "swim" whatever
                // the weather.
                String season = parent == null ? "normal" : parent.getSeason();
                String skin = state == DRESS_SWIM ? "swim" : outdoorWeather ? season + "_outdoor" : season;
                getSpine().getSkeleton().setSkin(skin);
                setState(NEXT);
                break;
            case HOME_OUT:
            case HOME_IN:
                boolean out = state == HOME_OUT;
                // Alpha goes back to 1 because a finished HOME_IN leaves it at 0.
                getSpine().setAlpha(1f);
                // The step ends in updateAnim when this non-looping clip on track 0 completes; the
                // door clip is not waited for.
                playAnimationOnTrack(0, out ? "home_out/home_out" : "home_in/home_in", false, false).setTimeScale(walkTimeScale);
                playDoor(out ? "open_home_out" : "open_home_in");
                break;
            case DOOR_CLOSE:
                playDoor("close");
                break;
            // A state not named here, such as one from 2000 up that reaches this method, is passed
            // over by taking the next step.
            default:
                setState(NEXT);
        }
    }

    private void next() {
        // onFinish runs while the plan is empty, before the check below, so a subclass can add
        // steps there and have them taken at once.
        if (plan.isEmpty()) onFinish();
        if (plan.isEmpty()) {
            // A looping script restarts through onActivate, which rebuilds the plan and requests
            // NEXT for the next update; otherwise the script finishes.
            if (looping) onActivate();
            else finish();
            return;
        }
        // Steps are taken in the order they were added.
        Pair<Integer, Integer> step = plan.remove(0);
        setState(step.getFirst(), step.getSecond());
    }

    private void playDoor(String name) {
        // With no door in the world, doorEntry becomes null and a following DOOR_CLOSE ends on the
        // next frame.
        SpineObject door = getSpineObjectDoor();
        doorEntry = door == null ? null : door.setAnimation(0, name, false, false);
        if (doorEntry != null) doorEntry.setTimeScale(walkTimeScale);
    }

    private String walkAnimation() {
        // Running takes precedence over walkMode; walkMode 0 gives "walk_normal" and any other
        // value gives "walk/default".
        if (running) return "run/run";
        return walkMode == 0 ? "walk_normal" : "walk/default";
    }

    private void startWalk(int waypoint) {
        // stateArg already holds this waypoint, and updateWalk reads it again each frame.
        Point target = getWalkPath().getWaypoint(waypoint).getPosition();
        float dx = target.getX() - creature.getWorldX();
        // Half a unit of dead zone keeps the current facing when the target is almost level in x.
        // With the actor at x 80 and the target at 100, dx is 20 and the actor must face 2; at a
        // dx of 0.3 it keeps its facing.
        int need = dx > 0.5f ? 2 : dx < -0.5f ? 1 : direction;
        // The speed is fixed here for the whole walk; the velocity is set only once updateWalk
        // reaches phase 1.
        motion.setSpeed(running ? RUN_SPEED : WALK_SPEED);
        if (need != direction) {
            phase = 0;
            turnDirection = need;
            // When the facing is wrong, phase 0 plays the turn clip once; updateWalk swaps the
            // facing and starts the walk clip when that clip completes.
            playAnimationOnTrack(0, getRotationAnim(trackAnimNames[0], false), false, false);
        } else {
            phase = 1;
            playAnimationOnTrack(0, walkAnimation(), true, false);
        }
    }

    /**
     * A code not named here, including any added by a subclass, comes back as its number.
     */
    public String getStateName(int state) {
        switch (state) {
            case 0: return "NONE";
            case WALK: return "WALK";
            case NEXT: return "NEXT";
            case WAIT: return "WAIT";
            case FINISH: return "FINISH";
            case WALK_MODE: return "WALK_MODE";
            case RUN_MODE: return "RUN_MODE";
            case SKELETON: return "SKELETON";
            case DRESS: return "DRESS";
            case DRESS_SWIM: return "DRESS_SWIM";
            case HOME_IN: return "HOME_IN";
            case HOME_OUT: return "HOME_OUT";
            case DOOR_CLOSE: return "DOOR_CLOSE";
            default: return String.valueOf(state);
        }
    }

    // ----- lifecycle: onActivate -> buildSequence -> setupTasks -> prepare -> addTasks -> begin -> onActivated

    @Override
    public void onActivate() {
        // Resets the per-run state, so a looping restart begins like a fresh activation.
        currentState = 0;
        stateArg = 0;
        phase = 0;
        requestedState = NO_REQUEST;
        running = false;
        // The facing is read back from the creature, so the script starts from what is shown.
        direction = creature.getDirection();
        for (int i = 0; i < trackEntries.length; i++) {
            trackEntries[i] = null;
            trackAnimNames[i] = "";
        }
        motion.getVelocity().set(new Point(0f, 0f));
        if (carriesItem) {
            createUmbrella();
            createdUmbrellaPlaceholder();
        }
        // The hook chain ends in prepare, which adds the steps and requests NEXT, so the first
        // step starts on the next update and not here.
        buildSequence();
        if (isActive()) onActivated();
    }

    public void buildSequence() { setupTasks(); }
    public void setupTasks() { prepare(); }

    public void prepare() {
        addTasks();
        // The first step is requested rather than set, so it runs from update after activation has
        // returned.
        if (isActive()) requestState(NEXT);
    }

    public void addTasks() {}
    public void onActivated() {}
    public void createUmbrella() {}
    public void createdUmbrellaPlaceholder() {}

    /** The plan ran out; a subclass may add more steps. */
    public void onFinish() { onReset(); }
    public void onReset() {}

    @Override
    public void onDeactivate() {
        // Stops the actor's movement before the onStop hook runs.
        motion.getVelocity().set(new Point(0f, 0f));
        onStop();
    }

    public void onStop() {}

    /** Adds walk steps from the start waypoint out to waypoint. */
    public void addDelay(int waypoint) { addCourse(getStartWaypoint(), waypoint); }

    /** Adds walk steps along the course from a to b. */
    public void addRepeat(int a, int b) { addCourse(a, b); }

    private void addCourse(int from, int to) {
        List<Integer> course = getWalkPath().buildCourse(from, to);
        // Entry 0 of the course is skipped, and each later waypoint becomes a WALK step: a course
        // of [2, 5, 7] adds WALK 5, then WALK 7. A course of one entry adds nothing.
        for (int i = 1; i < course.size(); i++) plan.add(new Pair<>(WALK, course.get(i)));
    }

    /**
     * The waypoint addDelay starts from; a subclass can override it.
     */
    public int getStartWaypoint() { return 2; }

    // ----- frames

    @Override
    public void update(long dt) {
        // The request is cleared before it is applied, so a request made while it is being
        // applied, such as the NEXT that a looping restart asks for, is kept for the next update.
        if (requestedState != NO_REQUEST) {
            int state = requestedState;
            requestedState = NO_REQUEST;
            setState(state, requestedArg);
        }
        // Activity is checked again because the state just applied may have ended the script.
        if (isActive()) updateAnim(dt);
    }

    public void updateAnim(long dt) {
        // dt is in milliseconds: movement uses the seconds value, while WAIT counts milliseconds.
        float sec = dt * 0.001f;
        switch (currentState) {
            case WALK:
                updateWalk(sec);
                break;
            case WAIT:
                // WAIT 1500 with 16 ms frames requests NEXT on the 94th frame, and the next step
                // is taken on the update after that.
                stateTime -= dt;
                if (stateTime <= 0) requestState(NEXT);
                break;
            case HOME_OUT:
            case HOME_IN: {
                SpineTrackEntry e = trackEntries[0];
                if (e == null || e.isComplete()) {
                    // The actor is hidden once it has gone in, and shown again by the next
                    // HOME_OUT or HOME_IN.
                    if (currentState == HOME_IN) getSpine().setAlpha(0f);
                    requestState(NEXT);
                }
                break;
            }
            case DOOR_CLOSE:
                if (doorEntry == null || doorEntry.isComplete()) requestState(NEXT);
                break;
        }
        // In every state, velocity x moves worldX and velocity y moves worldZ, so a velocity left
        // set keeps the actor moving.
        Point v = motion.getVelocity();
        if (v.getX() != 0f || v.getY() != 0f) {
            creature.setWorldX(creature.getWorldX() + v.getX() * sec);
            creature.setWorldZ(creature.getWorldZ() + v.getY() * sec);
        }
    }

    private void updateWalk(float sec) {
        if (phase == 0) {
            SpineTrackEntry e = trackEntries[0];
            if (e == null || e.isComplete()) {
                // The turn clip has finished: the new facing is shown, and the walk clip takes
                // over track 0.
                setDirection(turnDirection);
                applyDirection();
                phase = 1;
                playAnimationOnTrack(0, walkAnimation(), true, false);
            }
            return;
        }
        // Phase 2 (arrived) does nothing until the requested NEXT is applied.
        if (phase != 1) return;
        Point target = getWalkPath().getWaypoint(stateArg).getPosition();
        float dx = target.getX() - creature.getWorldX();
        // The waypoint's y is used as the world z.
        float dz = target.getY() - creature.getWorldZ();
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        float speed = motion.getSpeed();
        // The actor has arrived when the target is within one frame's travel or half a unit.
        // Running at 120 with a 16 ms frame, it snaps from up to 1.92 units away, so a frame's
        // move never carries it past the waypoint.
        if (distance <= Math.max(speed * sec, 0.5f)) {
            creature.setWorldX(target.getX());
            creature.setWorldZ(target.getY());
            motion.getVelocity().set(new Point(0f, 0f));
            phase = 2;
            requestState(NEXT);
            return;
        }
        // The velocity is the unit vector towards the target times the speed, and it is recomputed
        // each frame.
        motion.getVelocity().set(new Point(dx / distance * speed, dz / distance * speed));
    }

    // ----- animation

    public SpineTrackEntry playAnimationOnTrack(int track, String name) { return playAnimationOnTrack(track, name, true, false); }
    public SpineTrackEntry playAnimationOnTrack(int track, String name, boolean loop) { return playAnimationOnTrack(track, name, loop, false); }

    /**
     * Plays name on track (add: queued after what plays there). Without add, the clip already
     * playing on the track goes on and its entry is returned.
     */
    public SpineTrackEntry playAnimationOnTrack(int track, String name, boolean loop, boolean add) {
        // Unless add is set, asking again for the clip already on the track returns its entry
        // without restarting it; stopAnimation clears the cache that makes this possible.
        if (!add && name.equals(trackAnimNames[track]) && trackEntries[track] != null) return trackEntries[track];
        // The mix depends on the outgoing and incoming clip names, so an override of
        // getMixDuration can set it per pair.
        float mix = getMixDuration(trackAnimNames[track], name);
        SpineTrackEntry e = getSpine().setAnimation(track, name, loop, add, mix);
        trackAnimNames[track] = name;
        trackEntries[track] = e;
        return e;
    }

    public void stopAnimation() {
        getSpine().getState().clearTracks();
        for (int i = 0; i < trackEntries.length; i++) {
            trackEntries[i] = null;
            trackAnimNames[i] = "";
        }
    }

    protected float getMixDuration(String cur, String next) { return MIX_DURATION; }

    /** The clip that turns the actor round while walkAnim plays. */
    public String getRotationAnim(String walkAnim, boolean flag) {
        // Both arguments are ignored; only the running flag picks the clip.
        return running ? "run/turn" : "walk/turn";
    }

    public String[] getTrackAnimNames() { return trackAnimNames; }
    public SpineTrackEntry[] getTrackEntries() { return trackEntries; }

    // ----- motion and facing

    public Motion getMotion() { return motion; }

    /** Moves the velocity towards target by rate per second. */
    public void approachVelocity(Point target, float rate, float dtSec) {
        Point v = motion.getVelocity();
        // k is clamped at 1 so the velocity never passes the target: a rate of 5 over 0.1 s moves
        // it halfway, and a rate of 20 over 0.1 s reaches it.
        float k = Math.min(1f, rate * dtSec);
        v.set(new Point(v.getX() + (target.getX() - v.getX()) * k, v.getY() + (target.getY() - v.getY()) * k));
    }

    /** 1 faces -x, 2 faces +x; applyDirection shows it. */
    public void setDirection(int value) { direction = value; }
    public void applyDirection() { creature.setDirection(direction); }

    /**
     * Sets the facing and shows it at once, unlike setDirection alone.
     */
    public void setNextState(int value) {
        setDirection(value);
        applyDirection();
    }

    // ----- the actor and its world

    public SkeletonCreature getActor() { return creature; }
    public LandscapeContext getContext() { return creature.getContext(); }
    public Random getRandom() { return random; }

    public SpineObject getSpine() { return creature.getBody().getView(); }
    /**
     * Returns the body's own skeleton object, the same one getSpine returns.
     */
    public SpineObject getShadow() { return getSpine(); }

    public WalkPath getWalkPath() { return creature.getWalkPath(); }

    /** The world container that holds the actor and the other characters. */
    public Container getContainer() {
        Container c = creature.getParent();
        // Throws when the creature has no parent, so the world lookups that rely on it fail at
        // once instead of going on with null.
        if (c == null) throw new IllegalStateException(creature.getName() + " is not in a world");
        return c;
    }

    /** The home door's skeleton (the world's "door" child), or null. */
    public SpineObject getSpineObjectDoor() {
        DisplayObject door = getContainer().getChildByNameOrNull("door");
        // A SkeletonCreature door gives its body's skeleton; any other child that is not a
        // SpineObject gives null.
        if (door instanceof SkeletonCreature) return ((SkeletonCreature) door).getBody().getView();
        return door instanceof SpineObject ? (SpineObject) door : null;
    }

    public Host getHost() {
        Object owner = getContext().getOwner();
        // A host from the context owner is used when there is one. Otherwise every call builds a
        // new Host from the landscape (which may be null), the world container and the renderer.
        Host host = owner instanceof HostProvider ? ((HostProvider) owner).getHost() : null;
        if (host != null) return host;
        LandscapeView view = creature.getLandscapeView();
        return new Host(view == null ? null : view.getLandscape(), getContainer(), getContext().getRenderer());
    }

    // ----- carried items

    public boolean[] getCarriedItems() { return carriedItems; }

    /** Puts the world child name in hand slot at (x, y). */
    public void addItem(int slot, String name, float x, float y) {
        Container world = getContainer();
        DisplayObject item = world.getChildByNameOrNull(name);
        // A name with no matching child in the world leaves the slots and the map unchanged.
        if (item == null) return;
        // The item is taken out of the world before it is attached, so it is drawn only in the
        // hand.
        world.removeChild(item);
        // slot must be 0 or 1 to index HAND_SLOTS; any other value throws.
        getSpine().attachSkeletonToSlot(HAND_SLOTS[slot], "hand", 0f, 0f, 0f, x, y, 0f, 0f, 0f, item);
        items.put(name, slot);
        carriedItems[slot] = true;
    }

    /** Takes the item out of the hand; it is disposed. */
    public void removeItem(String name) {
        Integer slot = items.remove(name);
        // A name that addItem did not add is ignored.
        if (slot == null) return;
        DisplayObject item = getSpine().removeSkeletonFromSlot(HAND_SLOTS[slot]);
        carriedItems[slot] = false;
        // Only Actor2d items are disposed; any other display object is just taken off the slot.
        if (item instanceof Actor2d) ((Actor2d) item).dispose();
    }

    public void attachToHand(String slot, String bone, float a, float b, float c, float d, float e, float f, float g, float h, Actor2d child) {
        getSpine().attachSkeletonToSlot(slot, bone, a, b, c, d, e, f, g, h, child);
    }

    /** Shows the attachment name in slot. */
    public void attachSprite(String name, String slot) { getSpine().setAttachment(slot, name); }
}
