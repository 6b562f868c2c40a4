package rs.lib.mp.gl.actor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.gl.Point;

/** The numbered waypoints of a landscape and the paths that link them. */
public class WalkPath {
    private final Map<Integer, Waypoint> waypoints = new HashMap<>();
    private final Map<Integer, List<Integer>> links = new HashMap<>();

    public Waypoint add(int id, float x, float z) {
        Waypoint w = new Waypoint(id, new Point(x, z));
        waypoints.put(id, w);
        return w;
    }

    /** Links a and b both ways. */
    public void link(int a, int b) {
        linksOf(a).add(b);
        linksOf(b).add(a);
    }

    private List<Integer> linksOf(int id) {
        List<Integer> l = links.get(id);
        if (l == null) links.put(id, l = new ArrayList<>());
        return l;
    }

    /** The waypoint; throws for an unknown id. */
    public Waypoint getWaypoint(int id) {
        Waypoint w = waypoints.get(id);
        if (w == null) throw new IllegalArgumentException("No waypoint " + id);
        return w;
    }

    /** The ids along the fewest links from from to to, both included; [from, to] when no links join them. */
    public List<Integer> buildCourse(int from, int to) {
        Map<Integer, Integer> previous = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        previous.put(from, from);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            if (id == to) break;
            for (int next : linksOf(id)) {
                if (previous.containsKey(next)) continue;
                previous.put(next, id);
                queue.add(next);
            }
        }
        List<Integer> course = new ArrayList<>();
        if (!previous.containsKey(to)) {
            course.add(from);
            if (to != from) course.add(to);
            return course;
        }
        for (int id = to; id != from; id = previous.get(id)) course.add(id);
        course.add(from);
        Collections.reverse(course);
        return course;
    }

    /** One of ids, the same one for the same seed. */
    public int choose(int seed, List<Integer> ids) {
        return ids.get(Math.floorMod(seed, ids.size()));
    }
}
