// Stand-in for the skeletal-animation runtime's display object (the spine player is not available here).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.mp.pixi.DisplayObject;

/**
 * A skeleton shown on the stage and animated by track entries. Clip lengths and event keys come
 * from the skeleton's data; a clip the data doesn't describe lasts {@link #DEFAULT_DURATION}.
 */
public class SpineObject extends DisplayObject {
    public static final float DEFAULT_DURATION = 1f;

    private final Object skeletonData;
    private final SpineAnimationState state = new SpineAnimationState();
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Map<String, Float> durations = new HashMap<>();
    private final Map<String, List<Object[]>> events = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, float[]> slotColors = new HashMap<>();
    private final Map<String, DisplayObject> slotChildren = new HashMap<>();
    private String skeletonFile;

    public SpineObject(Object skeletonData) {
        this.skeletonData = skeletonData;
    }

    public Object getSkeletonData() { return skeletonData; }
    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public String getSkeletonFile() { return skeletonFile; }

    /** Loads another skeleton file: its tracks are cleared and it stands in the setup pose. */
    public void setSkeleton(String file) {
        skeletonFile = file;
        state.clearTracks();
        skeleton.setToSetupPose();
    }

    /** Skeleton data: the clip's length in seconds. */
    public void defineAnimation(String name, float duration) {
        durations.put(name, duration);
    }

    /** Skeleton data: an event key of a clip, at time seconds from its start. */
    public void defineEvent(String animation, float time, String eventName) {
        List<Object[]> list = events.get(animation);
        if (list == null) events.put(animation, list = new ArrayList<>());
        list.add(new Object[]{time, eventName});
    }

    /** Plays name on the track (add: after the entries already there). */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean add) {
        return setAnimation(trackIndex, name, loop, add, 0f);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean add, float mix) {
        List<Object[]> keys = events.get(name);
        int n = keys == null ? 0 : keys.size();
        float[] times = new float[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            times[i] = (Float) keys.get(i)[0];
            names[i] = (String) keys.get(i)[1];
        }
        Float d = durations.get(name);
        SpineTrackEntry e = new SpineTrackEntry(trackIndex, name, loop, d == null ? DEFAULT_DURATION : d, times, names);
        skeleton.posed();
        return add ? state.add(e, mix) : state.set(e, mix);
    }

    /** Advances the animation by dt seconds. */
    public void update(float dt) {
        state.update(dt);
    }

    public void setAttachment(String slot, String attachment) { attachments.put(slot, attachment); }
    public String getAttachment(String slot) { return attachments.get(slot); }

    /** Colour transform of a slot: r, g, b, a multipliers, then r, g, b, a offsets. */
    public void setSlotColorTransform(String slot, float[] transform) { slotColors.put(slot, transform.clone()); }
    public float[] getSlotColorTransform(String slot) { return slotColors.get(slot); }

    /** Shows child on slot, placed by the given bone offsets (the 8 numbers are the attachment's transform). */
    public void attachSkeletonToSlot(String slot, String bone, float a, float b, float c, float d, float e, float f, float g, float h, DisplayObject child) {
        slotChildren.put(slot, child);
    }

    public DisplayObject getSlotChild(String slot) { return slotChildren.get(slot); }

    public DisplayObject removeSkeletonFromSlot(String slot) { return slotChildren.remove(slot); }
}
