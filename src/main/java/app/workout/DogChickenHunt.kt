/*
 * Plays a looping hunt in which the walking actor grabs a nearby chicken and carries it.
 * onActivate puts the actor at waypoint 2, hides its shadow and queues a series of states for the
 * HomeWalkActor base to play. applyState handles STATE_HUNT itself and passes any state below 2000
 * to the base. While the hunt animation runs, update attaches the first chicken within reach to
 * the right hand. It then moves to state 3 when the track ends or is gone.
 */
package app.workout

import app.gl.Point
import core.AppConfig
import core.Logger
import rs.lib.mp.gl.actor.Actor2d
import skeleton.SkeletonCreature

class DogChickenHunt(
    dog: Dog?,
    obj: SkeletonCreature,
) : HomeWalkActor(
    dog,
    obj,
) {
    init {
        setWalkMode(1)
        isLooping = true
    }

    override fun applyState(state: Int, variant: Int) {
        if (AppConfig.debug && isLogEnabled)
            Logger.debug("===${actor.name}.setState(${getStateName(state)}, $variant)")

        // Custom states start at 2000; lower numbers, such as the 1001 to 1006 steps queued in
        // onActivate, belong to the base class.
        if (state < 2000) {
            // standard states
            super.applyState(state, variant)
            return
        }
        currentState = state
        stateArg = variant
        when (state) {
            STATE_HUNT -> {
                // leaving this state is handled in update()
                playAnimationOnTrack(0, "mini_scene/pluck_the_mushroom", false, false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        return super.getMixDuration(cur, next)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        attachSprite("chicken", "object")
    }

    override fun getRotationAnim(walkAnim: String, v: Boolean): String {
        return super.getRotationAnim(walkAnim, v)
    }

    override fun update(t: Long) {
        super.update(t)

        when (currentState) {
            STATE_HUNT -> {
                val trackEntry = trackEntries[0]
                if (trackEntry == null) {
                    setState(3)
                } else {
                    // Try to attach the chicken to the hand.
                    val duration = trackEntry.getTrackDuration()
                    val time = trackEntry.getTrackTime()
                    // The grab waits until 40% of the track has played; for example, time 1.1 of
                    // 2.5 gives 0.44. carriedItems[0] stops a second chicken from being taken once
                    // one is held.
                    if (time / duration > .4f && !carriedItems[0]) {
                        for (obj in container.queryChildren(Regex("chicken"))) {
                            val chicken = obj as Actor2d
                            if (chicken.script != null) {
                                val chickenPosition = Point(chicken.getWorldX(), chicken.getWorldZ())
                                val actorPosition = Point(actor.getWorldX(), actor.getWorldZ())
                                val distanceLimit = 40f
                                val distanceVector = chickenPosition - actorPosition
                                // Distance is measured in the X/Z ground plane: a chicken at (130,
                                // 50) against an actor at (100, 10) is 50 away, so it is skipped.
                                if (distanceVector.length() > distanceLimit)
                                    continue

                                // The hand offset is the ground-plane gap scaled by the actor; a
                                // gap of (30, 20) at scale 0.5 gives (15, 10).
                                val offset = distanceVector * actor.scale

                                container.removeChild(chicken)
                                attachToHand("object", "hand_r", 0f, .2f, 180f, offset.x, offset.y, 0f, -20f, .5f, chicken)
                                carriedItems[0] = true
                                break
                            }
                        }
                    }
                    if (trackEntry.isComplete)
                        // We've completed the hunt sequence - let's finish the hunt process.
                        setState(3)
                }
            }
        }
    }

    override fun onActivate() {
        val point = walkPath.getWaypoint(2).position
        actor.worldX = point.x
        actor.worldZ = point.y + 2
        shadow.alpha = 0f

        sequence.add(Pair(1001, 0))
        sequence.add(Pair(1002, 0))
        sequence.add(Pair(1005, 0))

        addDelay(20)
        sequence.add(Pair(STATE_HUNT, 0))
        sequence.add(Pair(1006, 0))

        addRepeat(20, 2)
        sequence.add(Pair(1004, 0))
        sequence.add(Pair(5, 0))
        super.onActivate()
    }

    override fun onFinish() {
    }

    companion object {
        private const val STATE_HUNT = 2006
    }
}
