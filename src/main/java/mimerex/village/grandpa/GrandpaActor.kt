/*
 * Drives a horse actor that can pull a cart or a sleigh, and adds its own behaviour states
 * numbered from 1000 on top of the base animal states. onStart picks an entry side and an opening
 * plan from the variant, chooseNextAction queues idle, pasture-walk or kick sequences, and
 * onUpdate advances whichever custom state is active. Two timers layer random tail and mane
 * animations on tracks 1 and 2; setAnimation arms or stops them whenever track 0 changes. When a
 * vehicle skeleton has loaded into creature, every update copies the actor's position, direction
 * and track-0 time onto it.
 */
package mimerex.village.grandpa

import animal.AnimalActor
import random.WeightedRandom
import core.Clock
import core.Logger
import core.StateUtils
import app.workout.Dog
import app.gl.Point
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import skeleton.SkeletonCreature
import spinebody.SpineBodyController
import kotlin.random.Random
import kotlin.random.nextInt

class GrandpaActor(
    skeletonCreature: SkeletonCreature,
    private var variant: Int
) : AnimalActor(skeletonCreature) {

    private var winter: Boolean = false
    /**
     * The cart or sleigh body; it stays null until that skeleton's onReady callback runs, so every
     * use must allow for null.
     */
    private var creature: SkeletonCreature? = null

    private val walkSpeed = 120f
    private val runSpeed = 500f
    private val turnSpeed = 4f

    /**
     * The Dog script of the root's "grandpa" creature, read once at construction and later fetched
     * again when the sleigh loads or the actor is disposed.
     */
    private val script = findGrandpa()?.script as Dog

    /**
     * Timer i drives animation track i + 1. A startTime of 0 marks the timer as disarmed.
     */
    private var timers = arrayOf(
        TimedDelay(0f, 0),
        TimedDelay(0f, 0)
    )

    init {
        setPriority(2)
        setLoop(true)
        setWalkScale(1f)
        setRunScale(1f)
        setTurnScale(1f)
    }

    /**
     * Holds the candidate action ids for the idle branch of chooseNextAction, with one set for
     * winter and one for the rest of the year.
     */
    private val idleIds: Array<Int>
        get() = if (winter) {
            arrayOf(15, 11, 29, 30, 31)
        } else {
            arrayOf(5, 0, 23, 1, 21)
        }

    // cursor 0 arms the tail and mane timers, 1 fades their tracks and stops them, 2 plays the due idle animations
    private fun updateTimers(cursor: Int) {
        // Timer 0 waits 1 to 2 s and timer 1 waits 1 to 3 s. Both are measured from the same
        // moment.
        if (cursor == 0) {
            timers[0].delay = 1f + Random.nextFloat() * 1f
            timers[1].delay = 1f + Random.nextFloat() * 2f
            timers[0].startTime = Clock.now()
            timers[1].startTime = Clock.now()
        } else if (cursor == 1) {
            for (i in timers.indices) {
                val trackIndex = i + 1
                fadeTrack(trackIndex, 0.2f)
                timers[i].startTime = 0L
            }
        } else if (cursor == 2) {
            // Elapsed time is counted from startTime minus the length of the track's current
            // animation, so the delay runs only after that clip ends. For example, 3000 ms elapsed
            // with a 1.2 s clip gives d = 1.8, which passes a 1.5 s delay.
            val t = Clock.now()
            for (i in timers.indices) {
                val trackIndex = i + 1
                val timer = timers[i]
                val startTime = timer.startTime
                if (startTime == 0L) continue
                val e = tracks[trackIndex]
                var l = 0f
                if (e != null) {
                    l = e.animationEnd - e.animationStart
                }
                val d = (t - startTime).toFloat() * 0.001f - l
                if (d <= timer.delay) continue
                when (trackIndex) {
                    1 -> {
                        val spots = listOf("idle/tail", "idle/tail_1", "idle/tail_2", "idle/tail_3")
                        setAnimation(trackIndex, spots.random(), false, false)
                        timer.delay = 1f + Random.nextFloat() * 1.5f
                    }
                    2 -> {
                        // With a cart or sleigh attached, this track is left untouched, but the
                        // timer is still re-armed below.
                        if (!hasVehicle()) {
                            // While running, only the mane animation is allowed; otherwise a head
                            // neigh can be picked too.
                            val anims = if (this.currentAnimations[0] == "run/default") {
                                 listOf("idle/waving_mane")
                            } else {
                                 listOf("idle/waving_mane", "idle/head_neighs")
                            }
                            setAnimation(trackIndex, anims.random(), false, false)
                        }
                        timer.delay = 2f + Random.nextFloat() * 2f
                    }
                }
                // Re-arms from now, so the next check waits for the new clip plus the fresh delay.
                timer.startTime = Clock.now()
            }
        }
    }

    override fun setState(i: Int, param: Int) {
        if (isDebug()) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(i) + ", " + param + ")")
        }
        // States below 1000 belong to the base actor and are handled entirely there.
        if (i < 1000) {
            super.setState(i, param)
            return
        }
        setCurrentState(i)
        setStateParam(param)
        when (getCurrentState()) {
            1000 -> {
                // This restores visibility, because onStart sets alpha to 0.
                spine.alpha = 1f
                resetTurn()
                setAnimation(0, "${getAnimationPrefix()}/turn", false)
            }
            1005 -> setAnimation(0, "idle/waving_mane", false)
            1002 -> {
                setAnimation(0, "walk/walk_pasture", false)
                // The param value adds more walk cycles to track 0, while track 2 lowers the head
                // and then loops the head-down pose.
                for (i in 0..param) {
                    setAnimation(0, "walk/walk_pasture", false, true)
                }
                setAnimation(2, "idle/head_down_start", false)
                setAnimation(2, "idle/head_down_default", true, true)
            }
            1003 -> setAnimation(2, "idle/head_up", false)
            1004 -> {
                setAnimation(0, "idle/kicks", false)
                // Queues param extra kicks after the first, so param 2 gives three kicks.
                for (i in 1..param) {
                    setAnimation(0, "idle/kicks", false, true)
                }
            }
        }
    }

    override fun getMovementSpeed(): Float {
        val e = spine.state.getCurrent(0) ?: return 0f
        var s = e.animationName ?: return 0f
        // This is the fraction of the current clip already played, used to move the actor only
        // during the step phases.
        val t = e.trackTime / e.trackDuration
        return when (s) {
            "run/end" -> {
                if (t < 0.5f) {
                    getRunSpeed()
                } else {
                    0f
                }
            }
            "walk/walk_pasture" -> {
                // The pasture walk moves only during two windows of its cycle, so with trackTime
                // 0.6 of a 1.0 s clip (t = 0.6) it moves at 120, and at t = 0.3 it stands still.
                if (t < 0.2f || (t >= 0.504f && t < 0.704f)) {
                    getWalkSpeed()
                } else {
                    0f
                }
            }
            else -> super.getMovementSpeed()
        }
    }

    override fun getTurnSpeed(): Float {
        return turnSpeed
    }

    /**
     * This returns crossfade times for specific clip pairs, and any other pair falls through to
     * the base actor.
     */
    override fun getMixTime(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }
        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }
        if (next == "walk/walk_pasture") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        return super.getMixTime(cur, next)
    }

    override fun getRunSpeed(): Float {
        return runSpeed
    }

    override fun getStateName(i: Int): String {
        // These names are used only for the debug log in setState.
        return when (i) {
            1000 -> "TURN"
            1005 -> "WAVING"
            1002 -> "WALK_PASTURE"
            1003 -> "WALK_PASTURE_STOP"
            1004 -> "KICKS"
            else -> super.getStateName(i)
        }
    }

    override fun getWalkSpeed(): Float {
        return walkSpeed
    }

    /**
     * An actor with a vehicle makes no autonomous choices.
     */
    override fun chooseNextAction() {
        if (hasVehicle()) {
            return
        }
        // The weights 2:1:1 pick idle half the time, and pasture walk and kicks a quarter each.
        val action = WeightedRandom(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1f, 2)
        ).next()
        var variant: Int
        when (action) {
            0 -> {
                val ids = idleIds
                // The loop rejects any id equal to this value and retries, so the id drawn differs
                // from it.
                var before = getLocations().choose(getRandomSeed(), ids.toList())
                while (true) {
                    variant = ids.random()
                    if (variant != before) {
                        break
                    }
                }
                selectAction(variant)
            }
            1 -> {
                // The pasture walk runs 1 to 3 extra cycles, then state 1003 raises the head
                // before the base state 6 follows.
                plan.add(Pair(1002, getRandom().nextInt(1..3)))
                plan.add(Pair(1003, 0))
                plan.add(Pair(6, 0))
            }
            2 -> {
                plan.add(Pair(7, 0))
                plan.add(Pair(1004, getRandom().nextInt(1..3)))
                plan.add(Pair(6, 0))
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        updateTimers(1)
        // Cleanup below runs only if a vehicle body was loaded, because only then was the grandpa
        // script disabled or a skeleton attached.
        val c = creature ?: return
        (findGrandpa()?.script as Dog).disabled = false
        val body = c.body as SpineBodyController
        body.getSkeleton().removeSkeletonFromSlot("Grandpa")
        getRoot().removeChild(c)
        c.dispose()
    }

    override fun onStart() {
        plan.clear()
        spine.state.clearTracks()
        // The actor stays invisible until state 1000 sets alpha back to 1.
        spine.alpha = 0f
        var cawX: Float
        velocity = getWalkSpeed()

        // A sleigh variant falls back to the matching cart variant unless the grandpa script is
        // fetching. Later checks in hasVehicle and addVehicles see the reduced value.
        if (variant in 4..5 && !script.isFetching()) {
            variant -= 2
        }

        when (variant) {
            0 -> {
                // Variants 0, 3 and 5 start at the right screen edge facing direction 1, while
                // variants 1, 2 and 4 start at x = 0 facing direction 2. All variants take their
                // depth from waypoint 24.
                cawX = getContext().getStage().camera.getWidth()
                val cawW = Point(cawX, 0f)

                val point4 = getLocations().getWaypoint(0).getPosition()
                val z = getLocations().getWaypoint(24).getPosition().getZ()
                actor.setWorldZ(z)

                val local = getRoot().globalToLocal(cawW, cawW)

                actor.setScreenX(local.x)
                actor.setWorldX(actor.getWorldX() + 100f)
                // This shifts world x 100 outward from the edge, then keeps x at no less than
                // waypoint 0's x.
                actor.setWorldX(maxOf(actor.getWorldX(), point4.getX()))
                setDirection(1)

                updateState()

                plan.add(Pair(9, 0))
                plan.add(Pair(1, 0))
                plan.add(Pair(7, 0))
                plan.add(Pair(8, 0))
                plan.add(Pair(6, 0))
            }
            1 -> {
                cawX = 0f
                val cawW2 = Point(cawX, 0f)

                val point4 = getLocations().getWaypoint(1).getPosition()
                val z = getLocations().getWaypoint(24).getPosition().getZ()
                actor.setWorldZ(z)

                val local = getRoot().globalToLocal(cawW2, cawW2)

                actor.setScreenX(local.x)
                actor.setWorldX(actor.getWorldX() - 100f)
                // This shifts world x 100 outward, then keeps x at no more than waypoint 1's x.
                actor.setWorldX(minOf(actor.getWorldX(), point4.getX()))
                setDirection(2)

                updateState()

                plan.add(Pair(9, 0))
                plan.add(Pair(1, 1))
                plan.add(Pair(7, 0))
                plan.add(Pair(8, 0))
                plan.add(Pair(6, 0))
            }
            2, 4 -> {
                cawX = 0f
                val cawW4 = Point(cawX, 0f)

                val point4 = getLocations().getWaypoint(1).getPosition()

                val z = getLocations().getWaypoint(24).getPosition().getZ()
                actor.setWorldZ(z)

                val local = getRoot().globalToLocal(cawW4, cawW4)

                actor.setScreenX(local.x)
                actor.setWorldX(actor.getWorldX() - 100f)
                actor.setWorldX(minOf(actor.getWorldX(), point4.getX()))
                setDirection(2)

                updateState()

                selectAction(22)

                // The vehicle plan uses a signed offset whose sign matches the entry side (+150
                // here, -150 for the right-side variants), together with the same action id passed
                // to selectAction.
                plan.add(Pair(12, 150))
                plan.add(Pair(11, 22))
                plan.add(Pair(5, 0))
            }
            3, 5 -> {
                cawX = getContext().getStage().camera.getWidth()
                val cawW3 = Point(cawX, 0f)

                val point4 = getLocations().getWaypoint(1).getPosition()

                val z = getLocations().getWaypoint(24).getPosition().getZ()
                actor.setWorldZ(z)

                val local = getRoot().globalToLocal(cawW3, cawW3)

                actor.setScreenX(local.x)
                actor.setWorldX(actor.getWorldX() + 100f)
                actor.setWorldX(maxOf(actor.getWorldX(), point4.getX()))
                setDirection(1)

                updateState()

                selectAction(24)

                plan.add(Pair(12, -150))
                plan.add(Pair(11, 24))
                plan.add(Pair(5, 0))
            }
        }

        super.onStart()
        updateState()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        val dtSec = dt * 0.001f
        val act = getCurrentState()

        // The tail and mane timers are checked only while the actor is in base state 1.
        if (act == 1) {
            updateTimers(2)
        } else if (act == 1000) {
            // The actor brakes toward zero velocity during the turn clip. When the clip ends, the
            // facing flips and control passes to base state 3.
            moveTowards(Point(0f), 4f, dtSec)
            val entry = tracks[0]
            if (entry == null || entry.isComplete) {
                val dir = StateUtils.flipDirection(getFacing())
                setDirection(dir)
                updateState()

                setState(3)
            }
        } else if (act == 1002 || act == 1004 || act == 1005) {

            // Facing 2 moves toward positive x. The actor accelerates at the turn speed while the
            // clip reports motion and brakes at 4 when the speed is 0.
            val sign = if (this.getFacing() == 2) 1f else -1f
            val speed = this.getMovementSpeed()
            val accel = if (speed > 0) this.getTurnSpeed() else 4f
            val target: Point = Point(speed * sign, 0f)
            this.moveTowards(target, accel, dtSec)

            val trackEntry = this.tracks[0]
            if (trackEntry == null || trackEntry.isComplete) {
                setState(3)
            }
        } else if (act == 1003) {

            val sign = if (this.getFacing() == 2) 1f else -1f
            val speed = this.getMovementSpeed()
            val accel = if (speed > 0) this.getTurnSpeed() else 4f
            val target: Point = Point(speed * sign, 0f)
            this.moveTowards(target, accel, dtSec)

            // The head-up state ends on track 2, not track 0, because its clip plays on the head
            // track.
            val trackEntry = this.tracks[2]
            if (trackEntry == null || trackEntry.isComplete) {
                setState(3)
            }
        }

        creature?.direction = actor.direction
        creature?.worldX = actor.worldX
        creature?.worldY = actor.worldY
        // The vehicle sits one unit behind the actor in depth.
        creature?.worldZ = actor.worldZ - 1f
        val skeleton = (creature?.body as? SpineBodyController)?.getSkeleton() ?: return
        val grandpaTrack = skeleton.state.getCurrent(0)
        val animalTrack = tracks[0]
        if (animalTrack != null && grandpaTrack != null) {
            // The vehicle's track-0 time is locked to the actor's so that wheel or runner motion
            // stays in step with the walk.
            grandpaTrack.trackTime = animalTrack.trackTime
        }
    }

    override fun addVehicles() {
        super.addVehicles()
        // Cart variants load the cart skeleton and pick one of three skins at random once it is
        // ready.
        if (variant in 2..3) {
            val controller = SpineBodyController(getContext().getAtlas(), SpineObject(getContext().getSkeletonData()))
            controller.setFolder("horse")
            controller.setSkeletonName("cart")
            controller.setFileNames(arrayOf("cart.skel"))
            controller.setAnimationName("default")
            val creature = SkeletonCreature(getContext(), controller)
            creature.setScale(actor.getScale())
            creature.onReady = {
                controller.getSkeleton().getSkeleton().setSkin(listOf("harvest", "haymaking", "pigs").random())
                controller.getSkeleton().setAnimation(0, "default", true, false)
                getRoot().addChild(creature)
                this@GrandpaActor.creature = creature
            }
        }
        // Sleigh variants load the sleigh and, once it is ready, disable the grandpa script,
        // reskin its display and attach it to the sleigh's "Grandpa" slot. They throw if the
        // grandpa creature or its SpineObject is missing.
        if (variant in 4..5) {
            val controller = SpineBodyController(getContext().getAtlas(), SpineObject(getContext().getSkeletonData()))
            controller.setFolder("horse")
            controller.setSkeletonName("sleigh")
            controller.setFileNames(arrayOf("sleigh.skel"))
            controller.setAnimationName("animation")
            val creature = SkeletonCreature(getContext(), controller)
            creature.setScale(actor.getScale())
            creature.onReady = {
                controller.getSkeleton().setAnimation(0, "animation", true, false)
                getRoot().addChild(creature)
                this@GrandpaActor.creature = creature
                val c = findGrandpa()
                if (c == null) throw IllegalStateException("Required value was null.")
                val setup = findSpineObject()
                if (setup == null) throw IllegalStateException("Required value was null.")
                val script = c.script as Dog
                script.disabled = true
                script.planIdle()
                setup.alpha = 0f
                setup.setSkeleton("grandpa.skel")
                setup.getSkeleton().setSkin("normal")
                setup.getSkeleton().setToSetupPose()
                setup.setAnimation(0, "sleigh/idle", true, false)
                controller.getSkeleton().attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -0.75f * c.scale / creature.scale, 180f, 0f, 0f, -200f, -500f, 0f, setup)
            }
        }
    }

    override fun setAnimation(trackIndex: Int, name: String, loop: Boolean, add: Boolean, isDebug: Boolean): SpineTrackEntry? {
        // The previous track-0 entry is captured first, so a new clip can be detected after the
        // base call.
        val prevTrack = tracks[0]
        var r = super.setAnimation(trackIndex, name, loop, add, isDebug)
        if (trackIndex == 0 && prevTrack != tracks[0]) {
            // The tail and mane timers stay armed only for plain walk, run or stay clips, and any
            // other clip fades and disarms them.
            if (setOf("walk/default", "run/default", "walk/stay").contains(currentAnimations[0])) {
                updateTimers(0)
            } else {
                updateTimers(1)
            }
        }
        return r
    }

    private fun findGrandpa(): SkeletonCreature? {
        // This returns null when there is no child named "grandpa" or when that child is not a
        // SkeletonCreature.
        return getRoot().getChildByNameOrNull("grandpa") as? SkeletonCreature
    }

    private fun findSpineObject(): SpineObject? {
        return findGrandpa()?.body?.display as? SpineObject
    }

    private fun hasVehicle(): Boolean {
        // Variants 2 to 5 pull a vehicle, which suppresses autonomous actions and head animations
        // on track 2.
        return variant in 2..5
    }

    /**
     * The delay is in seconds, and startTime holds Clock.now milliseconds, with 0 meaning
     * disarmed.
     */
    class TimedDelay(
        var delay: Float,
        var startTime: Long
    )

    companion object
}
