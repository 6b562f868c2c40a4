/*
 * Scripts a dog's swimming outing on the home walk path: it runs out of the home door or walks to
 * the water, jumps in, swims back and forth, then climbs out. buildSequence queues state numbers
 * with arguments. applyState starts each state's animation and stores its targets. updateAnim
 * moves the dog and requests state 3 when a state's animation, timer or distance is done. States
 * below 2000 go to HomeWalkActor. Two named splash children follow the dog, and onActivated turns
 * on the scene's water.
 */
package app.workout

import animal.AnimalScene
import app.gl.Point
import core.AppConfig
import core.Logger
import rs.lib.mp.spine.SpineObject
import skeleton.SkeletonCreature

class SwimmingActor(dog: Dog?, obj: SkeletonCreature) : HomeWalkActor(dog, obj) {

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
            // A jump taken straight from a run uses a different take-off than a jump from
            // standing.
            2000 -> if (getTrackAnimNames()[0] == "run/run") {
                // JUMP_AFTER_RUN
                playAnimationOnTrack(0, "swimming/jump_after_run", false)
            } else {
                // JUMP
                playAnimationOnTrack(0, "swimming/jump_water", false)
            }
            2001 -> {
                // SURFACE
                setDirection(if (stateIndex != 1) 1 else 2)
                applyDirection()
                playAnimationOnTrack(0, "swimming/float", false)
            }
            2002 -> {
                // IDLE
                setStateTime(stateIndex.toLong())
                playAnimationOnTrack(0, "swimming/idle", true)
            }
            2003 -> {
                // SWIM
                swimOffset = stateIndex.toFloat()
                targetWorldX = actor.getWorldX() + swimOffset
                playAnimationOnTrack(0, "swimming/swim", true)
                // The looping splash is shown at half opacity for the swim.
                getSplashLoopSpine()?.setAnimation(0, "animation", true, false)
                getSplashLoopSpine()?.setAlpha(0.5f)
                getSplashLoopSpine()?.setVisible(true)
            }
            2004 -> playAnimationOnTrack(0, "swimming/dive", false)
            2005 -> {
                // COME_ASHORE
                getMotion().getVelocity().set(Point(0f))
                playAnimationOnTrack(0, "swimming/get_out_of_water", false)
                playAnimationOnTrack(0, "swimming/shake_after_water", false, true)
            }
            2007 -> if (getRandom().nextBoolean()) {
                // TRY_WATER
                playAnimationOnTrack(0, "swimming/testing_water", false)
            } else {
                // TRY_WATER
                playAnimationOnTrack(0, "swimming/testing_water2", false)
            }
            2008 -> {
                setDirection(2)
                applyDirection()
                // The dog runs out of the home door: shown at waypoint 2's X, on the ground, at
                // depth 457, which updateAnim changes to 455 after one second.
                var pos = getWalkPath().getWaypoint(2).getPosition()
                actor.setWorldX(pos.getX())
                actor.setWorldY(0f)
                actor.worldZ = 457f
                getSpine().setAlpha(1f)

                playAnimationOnTrack(0, "home_out/home_out_run", false)
                val e = getSpineObjectDoor()?.setAnimation(0, "open_home_out_run", false, false)
                e?.setTimeScale(walkTimeScale)
            }
        }
    }

    override fun getStateName(actorState: Int): String {
        when (actorState) {
            2000 -> return "JUMP"
            2001 -> return "SURFACE"
            2002 -> return "IDLE"
            2003 -> return "SWIM"
            2004 -> return "DIVE"
            2005 -> return "COME_ASHORE"
            2007 -> return "TRY_WATER"
            2008 -> return "HOME_RUN_OUT"
        }
        return super.getStateName(actorState)
    }

    override protected fun getMixDuration(anim1: String, anim2: String): Float {
        // Surfacing snaps into the float pose with no blend; swim blends over 0.5 s and run over
        // 0.3 s.
        if (anim2 ==  "swimming/float") return 0f
        if (anim2 ==  "swimming/swim") return .5f
        if (anim2 ==  "swimming/run") return .3f

        return super.getMixDuration(anim1, anim2)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // The splash loop is hidden when this actor is deactivated.
        getSplashLoopSpine()?.setVisible(false)
    }

    override fun buildSequence() {
        var pos = getWalkPath().getWaypoint(2).getPosition()
        actor.setWorldX(pos.getX())
        actor.setWorldZ(pos.getY() + 2f)
        getSpine().setAlpha(0f)
        // Picks between running out of the home door and walking to the water to test it first.
        // Both branches reach waypoint 18 before JUMP.
        val homeOut = getRandom().nextBoolean()
        getSequence().add(Pair(1001, 0))
        getSequence().add(Pair(1003, 0))
        if (homeOut) {
            getSequence().add(Pair(2008, 0)) // HOME_RUN_OUT
            getSequence().add(Pair(9, 0))
            getSequence().add(Pair(1, 18))
            getSequence().add(Pair(8, 0))
        } else {
            getSequence().add(Pair(1005, 0))
            getSequence().add(Pair(8, 0))
            getSequence().add(Pair(1, 18))
            getSequence().add(Pair(2007, 0)) // TRY_WATER
        }
        getSequence().add(Pair(2000, 0)) // JUMP
        // The upper bound is exclusive, so there are one or two swim rounds.
        val n = getRandom().nextInt(1, 3) // N swim interations
        // Each round swims +380 then -380, so the dog ends each round at the X where its first
        // swim began. Idle args range from 1000 to 4999 ms.
        for (i in 0 until n) {
            getSequence().add(Pair(4, getRandom().nextInt(3000, 5000)))
            getSequence().add(Pair(2001, 1)) // SURFACE
            getSequence().add(Pair(2002, getRandom().nextInt(1000, 5000))) // IDLE
            getSequence().add(Pair(2003, 380)) // SWIM
            getSequence().add(Pair(2004, 0)) // DIVE
            getSequence().add(Pair(4, getRandom().nextInt(3000, 5000)))
            getSequence().add(Pair(2001, 0)) // SURFACE
            getSequence().add(Pair(2002, getRandom().nextInt(1000, 5000))) // IDLE
            getSequence().add(Pair(2003, -380)) // SWIM
            getSequence().add(Pair(2004, 0)) // DIVE
        }
        getSequence().add(Pair(4, 500))
        // After the rounds the dog surfaces, climbs out and is queued state 1 toward waypoint 2.
        getSequence().add(Pair(2001, 0)) // SURFACE
        getSequence().add(Pair(2005, 0)) // COME_ASHORE
        getSequence().add(Pair(1, 2))
        getSequence().add(Pair(1004, 0))
        getSequence().add(Pair(5, 0))
        super.buildSequence()
    }

    override fun onReset() {
    }

    override fun updateAnim(dt: Long) {
        super.updateAnim(dt)
        val dtSec = dt * 0.001f
        when (getCurrentState()) {
            2000 -> {
                // Velocity eases to zero during the jump.
                approachVelocity(Point(0f), 2f, dtSec)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    // When the jump ends, the dog is moved 105 units forward into the water and a
                    // one-shot splash plays at its new position.
                    actor.setWorldX(actor.getWorldX() + 105f)
                    requestState(3)
                    getSplash()?.setWorldX(actor.getWorldX())
                    getSplash()?.worldZ = (actor.worldZ)
                    getSplashSpine()?.setAnimation(0, "animation", false, false)
                }
            }
            2001, 2004, 2007 -> {
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    requestState(3)
                }
            }
            2002 -> {
                // At most 50 ms is taken off per update, so a 200 ms frame counts as only 50. An
                // idle of 1000 ms lasts at least 20 updates.
                setStateTime(getStateTime() - Math.min(50L, dt))
                if (getStateTime() <= 0) {
                    requestState(3)
                }
            }
            2003 -> {
                // Swims at 50 units per second in the sign of swimOffset, so 380 units take about
                // 7.6 s; the splash loop trails 35 units behind.
                actor.setWorldX(actor.getWorldX() + Math.signum(swimOffset) * dtSec * 50f)
                getSplashLoop()?.setWorldX(actor.getWorldX() - Math.signum(swimOffset) * 35f)
                getSplashLoop()?.worldZ = (actor.worldZ)
                // The swim stops at or past the target; the sequence only passes ±380, so one of
                // the two branches applies.
                if (swimOffset > 0f && actor.getWorldX() >= targetWorldX) {
                    requestState(3)
                    getSplashLoopSpine()?.setVisible(false)
                    return
                } else if (swimOffset < 0f && actor.getWorldX() <= targetWorldX) {
                    requestState(3)
                    getSplashLoopSpine()?.setAlpha(0f)
                    return
                }
            }
            2005 -> {
                val current = getSpine().getState().getCurrent(0)
                // The dog slides left at 33 units per second only during the climb-out, not during
                // the shake.
                if (current?.getAnimationName() ==  "swimming/get_out_of_water") {
                    actor.setWorldX(actor.getWorldX() - dtSec * 33f)
                }
                val trackEntry = getTrackEntries()[0]
                // Unlike the other states, a missing track entry does not end COME_ASHORE; only a
                // completed entry does.
                if (trackEntry != null && trackEntry.isComplete()) {
                    requestState(3)
                }
            }
            2008 -> {
                var e = getTrackEntries()[0]
                if (e == null) {
                    requestState(3)
                    return
                }
                if (e.getTrackTime() > 1) {
                    actor.worldZ = 455f
                }

                // Length is elapsed plus remaining track time. The state ends 0.6 s early, for
                // example at 1.4 s of a 2 s run-out.
                var duration = e.getTrackTime() + e.getTrackRemainingTime()
                if (e.isComplete() || e.getTrackTime() > duration - .6f) {
                    requestState(3)
                    return
                }
            }
        }
    }

    override fun onActivated() {
        super.onActivated()
        var screen = getHost().getLandscape()
        // Only an AnimalScene landscape has water to activate; any other landscape returns here.
        var screen2 = if (screen is AnimalScene) screen else null ?: return
        screen2!!.getWater().activate()
    }

    /**
     * The splash helpers look up children named splash and splash_loop on each call. They return
     * null if the child is missing or not the expected type.
     */
    private fun getSplashSpine(): SpineObject? = getSplash()?.getBody()?.getView()?.let { it as? SpineObject }

    private fun getSplash(): SkeletonCreature? = getContainer().getChildByNameOrNull("splash").let { it as? SkeletonCreature }

    private fun getSplashLoopSpine(): SpineObject? = getSplashLoop()?.getBody()?.getView()?.let { it as? SpineObject }

    private fun getSplashLoop(): SkeletonCreature? = getContainer().getChildByNameOrNull("splash_loop").let { it as? SkeletonCreature }

    /**
     * Set by SWIM in applyState and read on each update to decide when swimming stops.
     */
    private var targetWorldX = 0f

    private var swimOffset = 0f

    companion object {
    }
}
