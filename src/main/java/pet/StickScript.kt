package pet

import rs.lib.mp.gl.actor.Actor2d
import scripts.ActorScript
import kotlin.math.PI
import kotlin.math.sin

/**
 * The dog's stick game. setRequiredHits starts a game: the dog waits by the thrower (READY, the
 * game's isFinished). When the world's "stick" has flown FLIGHT_TIME ms the dog has it: a hit is
 * scored and the events listeners hear of it. Task FETCH then sends the dog off with the stick
 * and back (state CATCH, progress 0 to 1), and it waits again.
 */
class StickScript(val dog: Actor2d) : ActorScript() {
    val events = GameEvents()
    private var state = ROAM
    private var requiredHits = 0
    private var hits = 0
    private var progress = 0f
    private var flight = 0L
    private var startX = 0f

    fun getState(): Int = state

    fun getProgress(): Float = progress

    /** 0 no game, 1 to 3 playing, 4 all hits made. */
    fun getStage(): Int = if (requiredHits == 0) 0 else minOf(4, 1 + hits * 3 / requiredHits)

    fun isReady(): Boolean = isActive && state != ROAM

    /** The dog is back from its last fetch and waits for a throw. */
    fun isFinished(): Boolean = state == READY

    fun setRequiredHits(n: Int) {
        requiredHits = n
        hits = 0
        state = READY
    }

    /** Starts task state now: FETCH sends the dog off with the stick, any other state is set as is. */
    fun setTask(state: Int, arg: Int) {
        this.state = if (state == FETCH) CATCH else state
        progress = 0f
        startX = dog.worldX
    }

    /** Starts task state unless the dog is on a fetch, which brings it back anyway. */
    fun queueTask(state: Int, arg: Int) {
        if (this.state != CATCH)
            setTask(state, arg)
    }

    /** Lets go of the dog before a throw: it no longer holds the stick. */
    fun release() {
        flight = 0L
    }

    fun reset() {
        state = ROAM
        requiredHits = 0
        hits = 0
        events.stop()
    }

    override fun update(dt: Long) {
        when (state) {
            READY -> {
                val stick = dog.parent?.getChildByNameOrNull("stick")
                flight = if (stick != null && stick.isVisible) flight + dt else 0L
                if (flight >= FLIGHT_TIME) {
                    flight = 0L
                    hits++
                    events.dispatch()
                }
            }
            CATCH -> {
                progress = minOf(1f, progress + dt / CATCH_TIME)
                dog.worldX = startX + dog.directionSign * CATCH_DISTANCE * sin(PI * progress).toFloat()
                if (progress >= 1f)
                    state = READY
            }
        }
    }

    /** The game's reports: listeners hear of each hit while the events are started. */
    class GameEvents {
        private val listeners = mutableListOf<() -> Unit>()
        private var started = false

        fun start() {
            started = true
        }

        fun stop() {
            started = false
            listeners.clear()
        }

        fun addListener(listener: () -> Unit) {
            listeners.add(listener)
        }

        internal fun dispatch() {
            if (started)
                listeners.toList().forEach { it() }
        }
    }

    companion object {
        const val ROAM = 0
        const val READY = 3
        const val FETCH = 5
        const val CATCH = 1000
        const val FLIGHT_TIME = 600L
        private const val CATCH_TIME = 3000f
        private const val CATCH_DISTANCE = 150f
    }
}
