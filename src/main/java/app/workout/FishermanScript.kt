/*
 * Drives a fisherman who walks in, fishes for a weighted random number of rounds and then walks
 * away. setupTasks queues the whole plan in a single pass. applyState switches on each custom
 * state's clip on track 0 and sets the fish's visibility. updateAnim waits for that track's entry
 * to complete and then calls requestState(3) to advance. phase becomes 1 when fishing starts, 2 at
 * the finish, and 1 again once the finish clip completes.
 */
package app.workout

import core.AppConfig
import core.Logger
import app.gl.Point
import util.IntRandom
import random.WeightedRandom
import skeleton.SkeletonCreature
import kotlin.random.Random

class FishermanScript(parent: Dog, obj: SkeletonCreature) : HomeWalkActor(parent, obj) {


    init {
        setWalkMode(0)
        setWalkTimeScale(1f)
    }


    /**
     * Mirrors the alpha last written to the fish slot.
     */
    private var alpha = 1f

    private fun setFishAlpha(a: Float) {
        alpha = a
        // Only the fourth value carries the alpha; the other multipliers stay at 1 and the offsets
        // stay at 0.
        spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, a,0f,0f,0f,0f))
    }

    override fun applyState(state: Int, boolNessKey: Int) {
        if (AppConfig.debug && isLogEnabled) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + boolNessKey + ")")
        // States below SKEL_FISHERMAN are handled by the base actor.
        if (state < SKEL_FISHERMAN) {
            super.applyState(state, boolNessKey)
            return
        }
        when (state) {
            SKEL_FISHERMAN -> {
                currentState = state
                trackAnimNames[0] = ""
                // The skeleton is swapped before the walk clip starts, and the track name is
                // cleared before the swap.
                spine.setSkeleton("fisherman.skel")
                playAnimationOnTrack(0, "walk_normal")
                requestState(3)
            }
            START_FISHING -> {
                phase=1
                playAnimationOnTrack(0, "fishing_start", false, false)
                currentState = state
            }
            STOP_FISHING -> {
                phase=2
                playAnimationOnTrack(0, "fishing_finish", false, false)
                setFishAlpha(0f)
                currentState = state
            }
            FISHING_IDLE -> {
                playAnimationOnTrack(0, "fishing_idle", false, false)
                setFishAlpha(0f)
                currentState = state
            }
            FISHING_IDLE_SLEEP -> {
                playAnimationOnTrack(0, "fishing_sleep_start", false, false)
                playAnimationOnTrack(0, "fishing_sleep_idle", false, true)
                playAnimationOnTrack(0, "fishing_sleep_end", false, true)
                setFishAlpha(0f)
                currentState = state
            }
            FISHING_SUCCESS -> {
                playAnimationOnTrack(0, "fishing_success", false, false)
                // nextInt(1,4) picks fish_1, fish_2 or fish_3, and this is the only state that
                // shows the fish.
                spine.setAttachment("fish", "fish_${Random.nextInt(1,4)}")
                setFishAlpha(1f)
                currentState = state
            }
            FISHING_FAIL -> {
                playAnimationOnTrack(0, "fishing_fail", false, false)
                setFishAlpha(0f)
                currentState = state
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Any clip blends into fishing_start over 0.9 s, as does the blend from fishing_finish
        // back to walking; all other pairs use the base duration.
        if (next=="fishing_start") return 0.9f;
        if (cur=="fishing_finish" && next=="walk_normal") return 0.9f;

        return super.getMixDuration(cur, next)
    }



    override fun setupTasks() {

        var point = walkPath.getWaypoint(2).position
        actor.worldX = point.x
        actor.worldZ = point.y + 2f
        // The fisherman starts at waypoint 2, lifted 2 units in Z and fully transparent.
        spine.alpha=0f
        spine.update(0f)

        plan.add(Pair(SKEL_FISHERMAN, 0))
        plan.add(Pair(1002, 0))
        plan.add(Pair(1005, 0))
        plan.add(Pair(1, 3))
        plan.add(Pair(1, 18))

        plan.add(Pair(START_FISHING, 0))
        val rr= IntRandom(2)
        // weighted number of fishing rounds
        val ii=WeightedRandom<Int>(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3), Pair(3f, 4), Pair(3f, 5)).next()
        // Each round adds an offset of 0 to 3 to FISHING_IDLE, so it relies on the four round
        // states being consecutive.
        for (i in 0 until ii) plan.add(Pair(rr.nextInt(4)+FISHING_IDLE, 0))
        plan.add(Pair(STOP_FISHING, 0))

        plan.add(Pair(1, 2))
        plan.add(Pair(1004, 0))
        plan.add(Pair(5, 0))

        super.setupTasks()
    }



    override fun updateAnim(diffTime: Long) {
        // Base states keep the base update; the custom states skip it.
        if (currentState < SKEL_FISHERMAN) {
            super.updateAnim(diffTime)
            return
        }

        var mt = diffTime*0.001f
        when (currentState) {

            START_FISHING -> {
                // Brings the velocity toward zero while the start clip plays.
                approachVelocity(Point(0f),4f,mt)
                var trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) requestState(3)
            }
            STOP_FISHING -> {
                var trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    // Restores phase 1 before the walk-out entries run.
                    phase=1
                    requestState(3)
                }
            }
            // Each round lasts until its clip on track 0 completes, or goes on at once if the
            // track has no entry.
            FISHING_IDLE, FISHING_IDLE_SLEEP, FISHING_SUCCESS, FISHING_FAIL -> {
                var trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete) {
                    requestState(3)
                }
            }
        }

    }



    override fun onFinish() {
    }

    override fun getStateName(state: Int): String {
        var stateStr = when (state) {
            SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            START_FISHING -> "START_FISHING"
            STOP_FISHING -> "STOP_FISHING"
            FISHING_IDLE -> "FISHING_IDLE"
            FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            FISHING_SUCCESS -> "FISHING_SUCCESS"
            FISHING_FAIL -> "FISHING_FAIL"
            else -> return super.getStateName(state)
        }
        return stateStr
    }

    companion object {
        /**
         * All values are at least 2000, which keeps them above the base states that are routed by
         * comparison with SKEL_FISHERMAN.
         */
        const val SKEL_FISHERMAN = 2000
        const val START_FISHING = 2001
        const val STOP_FISHING = 2002
        const val FISHING_IDLE = 2003
        const val FISHING_IDLE_SLEEP = 2004
        const val FISHING_SUCCESS = 2005
        const val FISHING_FAIL = 2006
    }
}
