package animal

import app.gl.Point
import app.model.LandscapeContext
import core.Clock
import kotlin.random.Random
import rs.lib.mp.gl.actor.WalkPath
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripts.ActorScript
import skeleton.SkeletonCreature

/**
 * An animal of a landscape, run by a plan of (state, param) steps. States below 1000 are kept
 * here: 1 go to a location, 3 next step, 5 leave, 6 stand and choose the next action, 7 stop,
 * 8 walk, 9 run, 11 play an action, 12 go param units along x. Subclasses add states from 1000.
 */
open class AnimalActor(val actor: SkeletonCreature) : ActorScript() {
    val plan = mutableListOf<Pair<Int, Int>>()
    val tracks = arrayOfNulls<SpineTrackEntry>(3)
    val currentAnimations = Array(3) { "" }

    /** The speed the animal sets out at. */
    var velocity = 0f

    val spine: SpineObject
        get() = actor.getBody().getView()

    private var state = 0
    private var stateParam = 0
    private var requested = -1
    private var priority = 0
    private var loop = false
    private var walkScale = 1f
    private var runScale = 1f
    private var turnScale = 1f
    private var running = false
    private var facing = 2
    private var targetX = 0f
    private val motion = Point(0f, 0f)
    private val rng = Random(Clock.now())

    fun setPriority(value: Int) {
        priority = value
    }

    fun getPriority(): Int = priority

    /** With loop, an animal whose plan runs out stands and chooses again instead of leaving. */
    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setWalkScale(value: Float) {
        walkScale = value
    }

    fun setRunScale(value: Float) {
        runScale = value
    }

    fun setTurnScale(value: Float) {
        turnScale = value
    }

    fun isDebug(): Boolean = false

    fun getCurrentState(): Int = state

    fun setCurrentState(value: Int) {
        state = value
    }

    fun getStateParam(): Int = stateParam

    fun setStateParam(value: Int) {
        stateParam = value
    }

    fun getContext(): LandscapeContext = actor.getContext()

    /** The world container the animal lives in. */
    fun getRoot(): Container = checkNotNull(actor.parent) { "${actor.name} is not in a world" }

    fun getLocations(): WalkPath = actor.getWalkPath()

    fun getRandom(): Random = rng

    fun getRandomSeed(): Int = rng.nextInt()

    fun getAnimationPrefix(): String = if (running) "run" else "walk"

    /** Plays name on the track (add: queued after it); a looping clip already playing goes on. */
    open fun setAnimation(trackIndex: Int, name: String, loop: Boolean, add: Boolean = false, isDebug: Boolean = false): SpineTrackEntry? {
        val current = tracks[trackIndex]
        if (!add && loop && current != null && currentAnimations[trackIndex] == name)
            return current
        val e = spine.setAnimation(trackIndex, name, loop, add, getMixTime(currentAnimations[trackIndex], name))
        e.timeScale = when {
            name.endsWith("/turn") -> turnScale
            name.startsWith("run/") -> runScale
            else -> walkScale
        }
        tracks[trackIndex] = e
        currentAnimations[trackIndex] = name
        return e
    }

    /** Ends what plays on the track. */
    fun fadeTrack(trackIndex: Int, duration: Float) {
        spine.state.clearTrack(trackIndex)
        tracks[trackIndex] = null
        currentAnimations[trackIndex] = ""
    }

    /** Drops what is queued on track 0, so a turn starts afresh. */
    fun resetTurn() {
        spine.state.clearTrack(0)
        tracks[0] = null
        currentAnimations[0] = ""
    }

    open fun getMixTime(cur: String, next: String): Float = 0.2f

    open fun getWalkSpeed(): Float = 100f

    open fun getRunSpeed(): Float = 300f

    open fun getTurnSpeed(): Float = 4f

    /** The speed the clip on track 0 carries the animal at. */
    open fun getMovementSpeed(): Float {
        return when (spine.state.getCurrent(0)?.animationName) {
            "walk/default" -> getWalkSpeed()
            "run/default" -> getRunSpeed()
            else -> 0f
        }
    }

    fun setDirection(value: Int) {
        facing = value
    }

    fun getFacing(): Int = facing

    /** Shows the facing. */
    fun updateState() {
        actor.direction = facing
    }

    /** Moves the velocity towards target by accel per second. */
    fun moveTowards(target: Point, accel: Float, dtSec: Float) {
        val k = minOf(1f, accel * dtSec)
        motion.set(Point(motion.getX() + (target.getX() - motion.getX()) * k, motion.getY() + (target.getY() - motion.getY()) * k))
    }

    /** Plays the action id (an idle gesture, or 22 and 24 crossing with a vehicle). */
    fun selectAction(id: Int) {
        setState(ACTION, id)
    }

    open fun chooseNextAction() {
    }

    open fun addVehicles() {
    }

    open fun getStateName(i: Int): String {
        return when (i) {
            MOVE -> "MOVE"
            NEXT -> "NEXT"
            LEAVE -> "LEAVE"
            IDLE -> "IDLE"
            STOP -> "STOP"
            WALK_MODE -> "WALK_MODE"
            RUN_MODE -> "RUN_MODE"
            ACTION -> "ACTION"
            MOVE_BY -> "MOVE_BY"
            else -> i.toString()
        }
    }

    open fun setState(i: Int, param: Int = 0) {
        if (!isActive)
            return
        state = i
        stateParam = param
        when (i) {
            MOVE -> startMove(getLocations().getWaypoint(param).getPosition().getX())
            MOVE_BY -> startMove(actor.worldX + param)
            NEXT -> {
                if (plan.isEmpty()) {
                    if (loop) setState(IDLE) else finish()
                    return
                }
                val (s, p) = plan.removeAt(0)
                setState(s, p)
            }
            LEAVE -> finish()
            IDLE -> {
                setAnimation(0, "walk/stay", true)
                chooseNextAction()
                if (state == IDLE)
                    requested = NEXT
            }
            STOP -> setAnimation(0, "${getAnimationPrefix()}/end", false)
            WALK_MODE, RUN_MODE -> {
                running = i == RUN_MODE
                setState(NEXT)
            }
            ACTION -> {
                spine.alpha = 1f
                setAnimation(0, "action/$param", false)
            }
            else -> setState(NEXT)
        }
    }

    private fun startMove(x: Float) {
        targetX = x
        spine.alpha = 1f
        setDirection(if (x >= actor.worldX) 2 else 1)
        updateState()
        setAnimation(0, "${getAnimationPrefix()}/default", true)
    }

    override fun onActivate() {
        onStart()
    }

    /** Places the animal and fills its plan; the base adds the vehicles and begins. */
    open fun onStart() {
        addVehicles()
        if (state == 0)
            setState(NEXT)
    }

    override fun update(dt: Long) {
        if (requested != -1) {
            val s = requested
            requested = -1
            setState(s)
        }
        if (isActive)
            onUpdate(dt)
    }

    /** One frame of dt ms. */
    open fun onUpdate(dt: Long) {
        val dtSec = dt * 0.001f
        val sign = if (facing == 2) 1f else -1f
        when (state) {
            MOVE, MOVE_BY -> {
                moveTowards(Point(getMovementSpeed() * sign, 0f), 4f, dtSec)
                if ((targetX - actor.worldX) * sign <= 0f)
                    setState(NEXT)
            }
            STOP -> {
                moveTowards(Point(getMovementSpeed() * sign, 0f), 4f, dtSec)
                val e = tracks[0]
                if (e == null || e.isComplete)
                    setState(NEXT)
            }
            ACTION -> {
                moveTowards(Point(0f, 0f), 4f, dtSec)
                val e = tracks[0]
                if (e == null || e.isComplete)
                    setState(NEXT)
            }
        }
        actor.worldX += motion.getX() * dtSec
    }

    override fun onDeactivate() {
        onDispose()
    }

    open fun onDispose() {
    }

    companion object {
        const val MOVE = 1
        const val NEXT = 3
        const val LEAVE = 5
        const val IDLE = 6
        const val STOP = 7
        const val WALK_MODE = 8
        const val RUN_MODE = 9
        const val ACTION = 11
        const val MOVE_BY = 12
    }
}
