/*
 * Runs a walking actor through a scripted fitness routine made of spine animations. prepare places
 * the actor, then fills the task queue once: shared lead-in and closing steps around one routine
 * chosen by variant (0 picks two numbered workouts, 1 runs all six exercise kinds, 2 runs both
 * lotus routines, with extra state-1 steps on a coin flip). Task states of 2000 or more go to
 * applyState, which starts the matching animation on track 0. updateAnim watches that track and
 * requests state 3 when it finishes. The two moon walk states instead slide the actor along x and
 * end through a track listener.
 */
package app.workout

import core.AppConfig
import core.Clock
import core.Logger
import app.gl.Point
import skeleton.SkeletonCreature
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

/**
 * variant selects the routine that prepare queues; any value other than 0, 1 or 2 queues only the
 * shared steps.
 */
class FitnessScene(stage: Dog, creature: SkeletonCreature, private val variant: Int): HomeWalkActor(stage, creature) {

   /**
    * Moon walk entry set by states 2014 and 2015 and read by updateAnim to turn track progress
    * into an x position; reading it before either state has run throws, since it is lateinit.
    */
   private lateinit var trackMoonwalk: SpineTrackEntry

    init {
        setWalkMode(1)
    }


    /**
     * States below 2000 are handled entirely by the base class. For the rest, the state and its
     * argument are recorded first, so updateAnim already sees the new value, then the matching
     * animation starts on track 0. Start and one-shot states zero the motion velocity; the states
     * without a setVelocity call leave it unchanged.
     */
    override fun applyState(stateIndex: Int, newStateIndex: Int) {
        if (AppConfig.debug && isLogEnabled()) Logger.info("===" + actor.name + ".setState(" + getStateName(stateIndex) + ", " + newStateIndex + ")")
        // Previous state, captured before setCurrentState overwrites it; only the wheel case reads
        // it.
        val ts = getCurrentState()
        if (stateIndex < 2000) {
            super.applyState(stateIndex, newStateIndex)
            return
        }
        setCurrentState(stateIndex)
        setStateArg(newStateIndex)
        when (stateIndex) {
            2000 -> {
                playAnimationOnTrack( 0, "fitnes/press_start", false)
                getMotion().setVelocity(Point(0f))
            }
            2001 -> {
                playAnimationOnTrack( 0, "fitnes/press_finish", false, true)
            }
            2002 -> {
                playAnimationOnTrack( 0, "fitnes/press_anmation", false, true)
            }
            2003 -> {
                playAnimationOnTrack( 0, "fitnes/breath_after_workout", false, true)
                getMotion().setVelocity(Point(0f))
            }
            2004 -> {
                playAnimationOnTrack( 0, "fitnes/workout_plank_start", false)
                getMotion().setVelocity(Point(0f))
            }
            2005 -> {
                playAnimationOnTrack( 0, "fitnes/workout_plank_idle", false, true)
            }
            2006 -> {
                playAnimationOnTrack( 0, "fitnes/workout_plank_finish", false, true)
            }
            2007 -> {
                playAnimationOnTrack( 0, "fitnes/workout_1", false)
                getMotion().setVelocity(Point(0f))
            }
            2008 -> {
                playAnimationOnTrack( 0, "fitnes/workout_2", false)
                getMotion().setVelocity(Point(0f))
            }
            2009 -> {
                playAnimationOnTrack( 0, "fitnes/workout_3", false)
                getMotion().setVelocity(Point(0f))
            }
            2010 -> {
                playAnimationOnTrack( 0, "fitnes/workout_4", false)
                getMotion().setVelocity(Point(0f))
            }
            2011 -> {
                playAnimationOnTrack( 0, "fitnes/slopes", false)
                getMotion().setVelocity(Point(0f))
            }
            2012 -> {
                // The last argument is true only when the state before this call was already 2012.
                playAnimationOnTrack( 0, "fitnes/wheel", false, ts == 2012)
                getMotion().setVelocity(Point(0f))
            }
            2013 -> {
                playAnimationOnTrack( 0, "fitnes/sit_up1", false)
                getMotion().setVelocity(Point(0f))
            }
            2014 -> {
                // checkNotNull throws if the moon walk animation could not be started, so
                // trackMoonwalk is set whenever this state runs.
                trackMoonwalk = checkNotNull(playAnimationOnTrack( 0, "fitnes/moon_walk", false))
                val track1 = playAnimationOnTrack( 0, "rotation/rotation", false, true)
                // When this listener is called with track index 3, it sets next state 2, stops the
                // animation and requests state 3.
                track1?.setListener(getContext().getRenderer()) { state, trackIndex, entry, name ->
                    if (trackIndex == 3) {
                        setNextState(2)
                        stopAnimation()
                        requestState(3)
                    }
                }
                getMotion().setVelocity(Point(0f))
            }
            2015 -> {
                // Same as 2014 except that the listener sets next state 1 and the velocity is not
                // zeroed.
                trackMoonwalk = checkNotNull(playAnimationOnTrack( 0, "fitnes/moon_walk", false, true))
                val track1 = playAnimationOnTrack( 0, "rotation/rotation", false, true)
                track1?.setListener(getContext().getRenderer()) { state, trackIndex, entry, name ->
                    if (trackIndex == 3) {
                        setNextState(1)
                        stopAnimation()
                        requestState(3)
                    }
                }
            }
            2016 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_position_start", false)
                getMotion().setVelocity(Point(0f))
            }
            2017 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_position_idle", false, true)
            }
            2018 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_position_finish", false, true)
            }
            2019 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_face_start", false)
                getMotion().setVelocity(Point(0f))
            }
            2020 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_face_idle", false, true)
            }
            2021 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_face_idle_levetation", false, true)
            }
            2022 -> {
                playAnimationOnTrack( 0, "fitnes/lotos_face_finish", false, true)
            }
        }
    }

    override fun prepare() {
        // The actor starts at waypoint 2's x, two units further along z, and fully transparent.
        val position = getWalkPath().getWaypoint(2).getPosition()
        actor.setWorldX(position.getX())
        actor.setWorldZ(position.getY() + 2f)
        getSpine().setAlpha(0f)
        // Seeded from the clock; moonWalk can only be true for variant 2, and then on about half
        // of the runs.
        val rnd = Random(Clock.now())
        val moonWalk = if (variant == 2) rnd.nextInt(2) == 0 else false
        // addTasks adds nothing, so the whole queue is built here: three lead-in states, state 1
        // with argument 9, the optional pairs (7, 8), the variant routine, the optional pairs (7,
        // 9), then argument 2, 1004 and 5.
        getTasks().add(Pair(1001, 0))
        getTasks().add(Pair(1002, 0))
        getTasks().add(Pair(1005, 0))
        getTasks().add(Pair(1, 9))
        if (moonWalk) {
            getTasks().add(Pair(1, 7))
            getTasks().add(Pair(1, 8))
        }
        when (variant) {
            0 -> addSetTasks()
            1 -> addWorkoutTasks()
            2 -> addLotosTasks()
        }
        if (moonWalk) {
            getTasks().add(Pair(1, 7))
            getTasks().add(Pair(1, 9))
        }
        getTasks().add(Pair(1, 2))
        getTasks().add(Pair(1004, 0))
        getTasks().add(Pair(5, 0))
        // The base prepare is called only after the queue is complete.
        super.prepare()
    }

    /**
     * One-shot fitness states end by requesting state 3 once track 0 has no entry or a completed
     * one. States 2014 and 2015 are not in that list; they move the actor on every frame and end
     * through their listener.
     */
    override fun updateAnim(dt: Long) {
        super.updateAnim(dt)
        when (getCurrentState()) {
            2000, 2001,
            2002, 2003,
            2004, 2005, 2006,
            2007, 2008, 2009, 2010, 2011,
            2012, 2013,
            2016, 2017, 2018,
            2019, 2020,
            2021, 2022 -> {
                val te = getTrackEntries().get(0)
                if (te == null || te.isComplete()) {
                    requestState(3)
                }
            }
            2014 -> {
                // x follows the moon walk track progress
                val position = getWalkPath().getWaypoint(9).getPosition()
                val left = position.offset(Point(70f, 0f))
                // t is the played fraction of the moon walk, clamped to 0..1. With 1.5 time units
                // played and 4.5 left, t = 1.5 / 6 = 0.25, so x lies a quarter of the 70 units
                // from waypoint 9 toward the offset point.
                val t = min(
                    max(
                        trackMoonwalk.getTrackTime() / (trackMoonwalk.getTrackTime()
                                + trackMoonwalk.getTrackRemainingTime()), 0f), 1f)
                actor.setWorldX(position.getX() + (left.getX() - position.getX()) * t)
            }
            2015 -> {
                val position = getWalkPath().getWaypoint(9).getPosition()
                val left = position.offset(Point(70f, 0f))
                val t = min(
                    max(
                        trackMoonwalk.getTrackTime() / (trackMoonwalk.getTrackTime()
                                + trackMoonwalk.getTrackRemainingTime()), 0f), 1f)
                // Same progress value with the ends swapped, running from the offset point back to
                // waypoint 9, so 2014 followed by 2015 returns x to where it started.
                actor.setWorldX(left.getX() + (position.getX() - left.getX()) * t)
            }
        }
    }

    override fun addTasks() {
        //NOP
    }

    /**
     * Readable names for the log line in applyState; states outside 2000..2022 fall back to the
     * base names.
     */
    override fun getStateName(stateIndex: Int): String {
        return when (stateIndex) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SITUP"
            2014 -> "moon_walk_right"
            2015 -> "moon_walk_left"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            else -> super.getStateName(stateIndex)
        }
    }

    private fun addWorkoutTasks() {
        val rnd = Random(Clock.now())
        // take(6) keeps all six kinds, so every exercise runs exactly once in shuffled order; the
        // shuffle uses the default Random, and the repeat counts use the clock-seeded rnd.
        val list = (0..5).shuffled().take(6)
        for (kind in list) {
            when (kind) {
                0 -> {
                    getTasks().add(Pair(2000, 0))
                    // nextInt excludes its upper bound, giving 3 to 6 press repetitions.
                    val count = rnd.nextInt(3, 7)
                    for (i in 0 until count) {
                        getTasks().add(Pair(2002, 0))
                    }
                    getTasks().add(Pair(2001, 0))
                }
                1 -> {
                    getTasks().add(Pair(2004, 0))
                    // 2 to 5 plank holds.
                    val count = rnd.nextInt(2, 6)
                    for (i in 0 until count) {
                        getTasks().add(Pair(2005, 0))
                    }
                    getTasks().add(Pair(2006, 0))
                }
                2 -> getTasks().add(Pair(2011, 0))
                3 -> {
                    // nextInt(2, 3) always returns 2, so the wheel is queued twice in a row.
                    val count = rnd.nextInt(2, 3)
                    for (i in 0 until count) {
                        getTasks().add(Pair(2012, 0))
                    }
                }
                4 -> getTasks().add(Pair(2013, 0))
                5 -> {
                    // Right then left, which puts the actor back at waypoint 9's x.
                    getTasks().add(Pair(2014, 0))
                    getTasks().add(Pair(2015, 0))
                }
            }
        }
        // The breathing animation closes the routine after every exercise has run.
        getTasks().add(Pair(2003, 0))
    }

    private fun addSetTasks() {
        // Two distinct workouts out of the four, in random order, followed by the breathing
        // animation.
        val list = (0..3).shuffled().take(2)
        for (kind in list) {
            when (kind) {
                0 -> getTasks().add(Pair(2007, 0))
                1 -> getTasks().add(Pair(2008, 0))
                2 -> getTasks().add(Pair(2009, 0))
                3 -> getTasks().add(Pair(2010, 0))
            }
        }
        getTasks().add(Pair(2003, 0))
    }

    private fun addLotosTasks() {
        val rnd = Random(Clock.now())
        // take(2) keeps both values, so both lotus routines run in random order; no breathing step
        // follows them.
        val list = (0..1).shuffled().take(2)
        for (kind in list) {
            when (kind) {
                0 -> {
                    getTasks().add(Pair(2016, 0))
                    getTasks().add(Pair(2017, 0))
                    getTasks().add(Pair(2018, 0))
                }
                1 -> {
                    getTasks().add(Pair(2019, 0))
                    // 3 or 4 idle loops, then the levitation loop on about half of the runs.
                    val count = rnd.nextInt(3, 5)
                    for (i in 0 until count) {
                        getTasks().add(Pair(2020, 0))
                    }
                    if (rnd.nextBoolean()) {
                        getTasks().add(Pair(2021, 0))
                    }
                    getTasks().add(Pair(2022, 0))
                }
            }
        }
    }

    /**
     * The three finishing animations map to the plain rotation animation; every other walk
     * animation uses the base choice.
     */
    override fun getRotationAnim(walkAnim: String, twoTracks: Boolean): String {
        return when (walkAnim) {
            "fitnes/breath_after_workout", "fitnes/press_finish", "fitnes/lotos_position_finish" -> "rotation/rotation"
            else -> super.getRotationAnim(walkAnim, twoTracks)
        }
    }
}
