/*
 * Plays one short scripted scene for a dog on the home walk path, chosen by variant, which maps to
 * state 2000 plus variant. buildSequence queues the states: usually state 1 for each waypoint of a
 * course out, then the scene, then the same waypoints back. applyState starts each scene's
 * animation, and updateAnim requests state 3 once that animation ends. States below 2000 are left
 * to HomeWalkActor. The fist scene is different: the dog appears in place near waypoint 2 and is
 * hidden again afterwards.
 */
package app.workout

import app.gl.Point
import chicken.ChickenScript
import core.AppConfig
import core.Logger
import rs.lib.mp.gl.actor.Actor2d
import skeleton.SkeletonCreature

class MiniSceneActor(dog: Dog?, obj: SkeletonCreature, private val variant: Int) : HomeWalkActor(dog, obj) {
    /**
     * Indexed by state minus 2000, so the order must match states 2000 to 2006 in applyState and
     * getStateName.
     */
    private val animationNames = arrayOf (
            "mini_scene/forgot_something",
            "mini_scene/it_seemed",
            "mini_scene/look_in_the_sky",
            "mini_scene/pluck_the_mushroom",
            "mini_scene/pluck_a_flower",
            "mini_scene/shake_ones_fist",
            "feed_chicken"
    )

    init {
        setWalkMode(1)
    }

    protected override fun applyState(actorState: Int, stateIndex: Int) {
        if (AppConfig.debug && isLogEnabled()) {
            Logger.debug("===" + actor.name + ".setState(" + getStateName(actorState) + ", " + stateIndex + ")")
        }
        if (actorState < 2000) {
            super.applyState(actorState, stateIndex)
            return
        }
        setCurrentState(actorState)
        setStateArg(stateIndex)
        when (actorState) {
            2000, 2001, 2002, 2003, 2004 ->  {
                // For example, state 2003 reads index 3, the mushroom animation.
                playAnimationOnTrack(0, animationNames[actorState - 2000], false)
            }
            2005 -> {
                // The fist scene skips walking: the dog is shown 45 units left of waypoint 2 in X
                // and 7 below in Y, with Z at the waypoint's Y plus 2.
                var pos = getWalkPath().getWaypoint(2).getPosition()
                actor.setWorldX(pos.getX() - 45f)
                actor.setWorldY(-7f)
                actor.worldZ = (pos.getY() + 2f)
                setDirection(2)
                applyDirection()
                getSpine().setAlpha(1f)

                getTrackAnimNames()[0] = ""
                playAnimationOnTrack(0, animationNames[actorState - 2000], false)
                // The door object plays its own fist animation alongside, scaled by the actor's
                // walk time scale.
                val e = getSpineObjectDoor()?.setAnimation(0, "shake one's fist", false, false)
                e?.setTimeScale(walkTimeScale)

                getMotion().getVelocity().set(Point(0f))
            }
            2006 -> {
                // Each child whose name matches chicken and that has a script is told to start
                // feeding; the cast expects such scripts to be ChickenScript.
                for (f in getContainer().queryChildren(Regex("chicken"))) {
                    val actor = f as Actor2d
                    if (actor.getScript() != null) {
                        val ch = actor.getScript() as ChickenScript
                        ch.startFeeding()
                    }
                }
                playAnimationOnTrack(0, animationNames[actorState - 2000], false)
            }
        }
    }

    override fun getStateName(actorState: Int): String {
        when (actorState) {
            2000 -> return "FORGOT"
            2001 -> return "IT SEEMS"
            2002 -> return "LOOK IN SKY"
            2003 -> return "MUSHROOM"
            2004 -> return "FLOWER"
            2005 -> return "FIST"
            2006 -> return "FEED_CHICKEN"
        }
        return super.getStateName(actorState)
    }

    override protected fun getMixDuration(anim1: String, anim2: String): Float {
        // The fist animation starts with no blend from the previous pose.
        if (anim2 ==  animationNames[5]) return 0f

        return super.getMixDuration(anim1, anim2)
    }

    override fun buildSequence() {
        // The dog starts hidden at waypoint 2, the same spot the fist scene returns it to when it
        // ends.
        val pos = getWalkPath().getWaypoint(2).getPosition()
        actor.setWorldX(pos.getX())
        actor.setWorldZ(pos.getY() + 2f)
        getSpine().setAlpha(0f)
        // Candidate destination waypoints for the walking scenes; the chicken scene always builds
        // its course to waypoint 20.
        val list = listOf(9, 0, 1, 3)
        val mini = this.variant + 2000
        getSequence().add(Pair(1001, 0))
        getSequence().add(Pair(1002, 0))
        // The fist scene queues no walking, only the scene state itself.
        if (mini == 2005) {
            getSequence().add(Pair(mini, 0)) // setState(mini)
        } else {
            val corsera = list.random()
            var course = if (mini == 2006) {
                // Special case for feeding chicken
                getWalkPath().buildCourse(getStartWaypoint(), 20)
            } else {
                getWalkPath().buildCourse(getStartWaypoint(), corsera)
            }
            getSequence().add(Pair(1005, 0))
            // The walk out skips the course's first point, its start. For course [s, a, b], a then
            // b are queued; after the scene the return loop queues a then s. A one-point course
            // queues no walking either way.
            for (i in 1 until course.size) {
                getSequence().add(Pair(1, course[i]))
            }
            getSequence().add(Pair(mini, 0)) // setState(mini)
            for (i in course.size - 2 downTo 0) {
                getSequence().add(Pair(1, course[i]))
            }
            getSequence().add(Pair(1004, 0))
        }
        getSequence().add(Pair(5, 0))
        super.buildSequence()
    }

    /**
     * Empty override: none of the inherited reset logic runs for this actor.
     */
    override fun onReset() {
    }

    override fun updateAnim(dt: Long) {
        super.updateAnim(dt)
        val dt = dt * 0.001f
        when (getCurrentState()) {
            // Walking scenes ease the dog to a stop while the animation plays. They hand back with
            // state 3 when track 0 is finished or empty.
            2000, 2001, 2002, 2003, 2004, 2006 -> {
                approachVelocity(Point(0f), 4f, dt)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    requestState(3)
                }
            }
            2005 -> {
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    // After the fist scene, the dog is put back on waypoint 2 at Y 0 and hidden.
                    var pos = getWalkPath().getWaypoint(2).getPosition()
                    actor.setWorldX(pos.getX())
                    actor.setWorldY(0f)
                    actor.worldZ = (pos.getY() + 2f)
                    getSpine().setAlpha(0f)
                    requestState(3)
                }
            }
        }
    }

    override fun getRotationAnim(walkingAnim: String, leftPaw: Boolean): String {
        // When asked for a rotation, any mini scene animation uses the generic rotation animation.
        for (e in animationNames) {
            if (walkingAnim ==  e) return "rotation/rotation"
        }
        return super.getRotationAnim(walkingAnim, leftPaw)
    }

    companion object {

    }
}
