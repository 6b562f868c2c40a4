package creatures

import core.FloatRange
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import scripts.ActorScript

/**
 * A walking creature of the town. Its "X" values are speeds along x in world units per ms:
 * currentX the speed it walks at, targetX the speed its walk behaviour heads for (NaN once
 * reached). Each CONTROL_STEP of walk (times scale) is a control point of its walk cycle.
 */
open class Creature {
    var name = ""
    var worldX = 0f
    var worldY = 0f
    var scale = 1f
    /** 1 faces -x, 2 faces +x. */
    var direction = 2
    val directionSign: Int
        get() = if (direction == 2) 1 else -1

    val onControlPoint = Signal<Event>()
    lateinit var skeletonBody: CreatureBody
    val skin: CreatureBody
        get() = skeletonBody

    var currentX = 0f
        private set
    var targetX = Float.NaN
    /** The paces findTargetX picks from, before scale. */
    var walkSpeedRange = FloatRange(0.02f, 0.12f)
    internal var behavior: WalkBehavior? = null

    var isDisposed = false
        private set

    var script: ActorScript? = null
        set(value) {
            field?.cancel()
            field = value
            value?.start()
        }

    fun setX(value: Float) {
        currentX = value
    }

    /** Sets the pace it goes at in its facing direction. */
    fun setDirectionSpeed(value: Float) {
        currentX = value
    }

    fun findTargetX(): Float = walkSpeedRange.random() * scale

    /** One frame of t ms: the script runs, then the walk. */
    open fun tick(t: Long) {
        val s = script
        if (s != null && s.isActive)
            s.update(t)
        behavior?.update(t)
    }

    open fun dispose() {
        script = null
        isDisposed = true
    }

    companion object {
        var instanceCount = 0
        const val CONTROL_STEP = 20f
    }
}
