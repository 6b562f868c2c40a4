// Stand-in for the skeletal-animation runtime's track entry (the spine player is not available here).
package rs.lib.mp.spine;

/**
 * One clip played on one track of a {@link SpineObject}: it runs for its duration, advances with
 * time, loops or completes, may be queued after another entry, mixes in over a mix duration, and
 * reports start (0), interrupt (1), end (2), complete (3), dispose (4) and event (5) to a listener.
 */
public class SpineTrackEntry {
    public interface Listener {
        void onEvent(SpineAnimationState state, int type, SpineTrackEntry entry, String eventName);
    }

    final int trackIndex;
    private final String animationName;
    private final boolean loop;
    private final float duration;
    private final float[] eventTimes;
    private final String[] eventNames;
    private float trackTime;
    private float timeScale = 1f;
    private float mixDuration;
    private float mixTime;
    SpineTrackEntry mixingFrom;
    boolean started;
    private Listener listener;
    private Object listenerQueue;

    SpineTrackEntry(int trackIndex, String animationName, boolean loop, float duration, float[] eventTimes, String[] eventNames) {
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.duration = duration;
        this.eventTimes = eventTimes;
        this.eventNames = eventNames;
    }

    public String getAnimationName() { return animationName; }
    public boolean getLoop() { return loop; }
    public float getAnimationStart() { return 0f; }
    public float getAnimationEnd() { return duration; }
    public float getTrackDuration() { return duration; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }
    public float getTrackRemainingTime() { return Math.max(0f, duration - trackTime); }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }
    public float getMixTime() { return mixTime; }

    /** True once the clip has played through once (a looping clip keeps playing). */
    public boolean isComplete() { return trackTime >= duration; }

    /** Sets the listener; its events are delivered by the owner's update, which runs on queue's thread. */
    public void setListener(Object queue, Listener listener) {
        this.listenerQueue = queue;
        this.listener = listener;
    }

    public Object getListenerQueue() { return listenerQueue; }

    void fire(SpineAnimationState state, int type, String eventName) {
        if (listener != null) listener.onEvent(state, type, this, eventName);
    }

    /** Advances by delta seconds (already scaled), reporting events, loop completions and the end. */
    void advance(SpineAnimationState state, float delta) {
        if (!started) {
            started = true;
            fire(state, 0, null);
        }
        if (mixingFrom != null) {
            mixTime += delta;
            mixingFrom.advance(state, delta);
            if (mixTime >= mixDuration) {
                SpineTrackEntry from = mixingFrom;
                mixingFrom = null;
                from.fire(state, 2, null);
                from.fire(state, 4, null);
            }
        }
        float before = trackTime;
        float after = before + delta;
        trackTime = after;
        if (duration <= 0f) return;
        if (!loop && before >= duration) return;
        // events and completions crossed in (before, after]
        long firstLoop = (long) Math.floor(before / duration);
        long lastLoop = loop ? (long) Math.floor(after / duration) : 0;
        for (long n = firstLoop; n <= lastLoop; n++) {
            float base = n * duration;
            for (int i = 0; i < eventTimes.length; i++) {
                float t = base + eventTimes[i];
                if (t > before && t <= after) fire(state, 5, eventNames[i]);
            }
            float end = base + duration;
            if (end > before && end <= after) fire(state, 3, null);
        }
    }
}
