package creatures

import rs.lib.mp.event.Event
import kotlin.math.abs

/**
 * Walks a creature in its walk pose: its pace goes towards targetX at ACCEL (times scale) per
 * second, and it moves currentX per ms in its facing direction, with a control point every
 * CONTROL_STEP (times scale) of ground covered.
 */
class WalkBehavior(private val creature: Creature) {
    private var covered = 0f

    /** Puts the creature in its walk pose, at the start of a walk cycle. */
    fun start() {
        covered = 0f
        creature.skin.setPose(WALK_POSE)
    }

    fun update(t: Long) {
        val target = creature.targetX
        if (!target.isNaN()) {
            val step = ACCEL * creature.scale * t / 1000f
            val x = creature.currentX
            if (abs(target - x) <= step) {
                creature.setX(target)
                creature.targetX = Float.NaN
            } else
                creature.setX(x + if (target > x) step else -step)
        }
        if (creature.skin.armature?.name != WALK_POSE)
            return
        val d = creature.currentX * t
        creature.worldX += creature.directionSign * d
        covered += d
        val controlStep = Creature.CONTROL_STEP * creature.scale
        while (covered >= controlStep) {
            covered -= controlStep
            creature.onControlPoint.dispatch(Event())
        }
    }

    companion object {
        const val WALK_POSE = "Profile"
        const val ACCEL = 0.05f
    }
}
