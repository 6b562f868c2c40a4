// Stand-in for the skeletal-animation runtime's animation state (the spine player is not available here).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

/** The tracks of a {@link SpineObject}: per track, the current entry and the entries queued after it. */
public class SpineAnimationState {
    private final List<List<SpineTrackEntry>> tracks = new ArrayList<>();

    private List<SpineTrackEntry> track(int index) {
        while (tracks.size() <= index) tracks.add(new ArrayList<>());
        return tracks.get(index);
    }

    public SpineTrackEntry getCurrent(int trackIndex) {
        if (trackIndex >= tracks.size() || tracks.get(trackIndex).isEmpty()) return null;
        return tracks.get(trackIndex).get(0);
    }

    /** Replaces the track's entries by entry, mixing from the current one over mix seconds. */
    SpineTrackEntry set(SpineTrackEntry entry, float mix) {
        List<SpineTrackEntry> t = track(entry.trackIndex);
        SpineTrackEntry current = t.isEmpty() ? null : t.get(0);
        for (int i = 1; i < t.size(); i++) t.get(i).fire(this, 4, null);
        t.clear();
        if (current != null) {
            current.fire(this, 1, null);
            if (mix > 0f && current.started) {
                entry.mixingFrom = current;
                entry.setMixDuration(mix);
            } else {
                current.fire(this, 2, null);
                current.fire(this, 4, null);
            }
        }
        t.add(entry);
        return entry;
    }

    /** Queues entry to start when the last entry of its track has played through once. */
    SpineTrackEntry add(SpineTrackEntry entry, float mix) {
        List<SpineTrackEntry> t = track(entry.trackIndex);
        if (t.isEmpty()) return set(entry, 0f);
        entry.setMixDuration(mix);
        t.add(entry);
        return entry;
    }

    public void clearTrack(int trackIndex) {
        if (trackIndex >= tracks.size()) return;
        List<SpineTrackEntry> t = new ArrayList<>(tracks.get(trackIndex));
        tracks.get(trackIndex).clear();
        for (SpineTrackEntry e : t) {
            if (e.started) e.fire(this, 2, null);
            e.fire(this, 4, null);
        }
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) clearTrack(i);
    }

    /**
     * Advances every track by delta seconds. A queued entry starts from its start: behind a loop at
     * the loop's next completion, behind a clip at its end, and at once behind a finished clip.
     */
    void update(float delta) {
        for (int i = 0; i < tracks.size(); i++) {
            List<SpineTrackEntry> t = tracks.get(i);
            if (t.isEmpty()) continue;
            SpineTrackEntry current = t.get(0);
            float before = current.getTrackTime();
            current.advance(this, delta * current.getTimeScale());
            while (t.size() > 1 && t.get(0) == current) {
                float duration = current.getTrackDuration();
                float end = current.getLoop() ? (float) Math.floor(before / duration + 1) * duration : Math.max(before, duration);
                if (current.getTrackTime() < end) break;
                float over = before < end ? current.getTrackTime() - end : 0f;
                SpineTrackEntry next = t.get(1);
                t.remove(0);
                if (next.getMixDuration() > 0f) next.mixingFrom = current;
                else {
                    current.fire(this, 2, null);
                    current.fire(this, 4, null);
                }
                current = next;
                before = current.getTrackTime();
                current.advance(this, over * current.getTimeScale());
            }
        }
    }
}
