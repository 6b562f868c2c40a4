/*
 * Moves a cat back and forth between walking and sitting. In phase 1 the cat walks; after an
 * initial wait it turns toward a fixed X, and once that target reads NaN it starts the queued
 * WalkBehavior and sits. Until then, random pauses keep choosing small turn targets. In phase 2
 * the cat sits, and random waits may flip its direction, switch its pose or send it walking again.
 * A control-point listener ends the script once the cat passes minWorldX or maxWorldX in its
 * direction of travel.
 */
package town.cat

import core.FloatRange
import core.StateUtils
import creatures.CreatureScript
import creatures.WalkBehavior
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import util.RandomUtils

class CatBrowseScript(
    cat: Cat
) : CreatureScript(cat) {

    private var nextBehavior: WalkBehavior? = null
    private var phase = 0

    /**
     * Both bounds start at 0; left that way, any control point reached while moving right at a
     * worldX above 0 ends the script.
     */
    var minWorldX = 0f
    var maxWorldX = 0f

    private var turning = false
    /**
     * -1 marks a countdown that is not running; each update subtracts t until the value drops
     * below 0.
     */
    private var initialWaitLeft = -1f
    private var sitWaitLeft = -1f
    private var pauseLeft = -1f

    private val controlPointListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val sign = creature.directionSign
            if ((sign > 0 && creature.worldX > maxWorldX)
                || (sign < 0 && creature.worldX < minWorldX)) {
                endBehavior()
            }
        }
    }

    override fun onActivate() {
        creature.onControlPoint.addListener(controlPointListener)
        startWalking()
    }

    override fun onDeactivate() {
        // Only the walking phase is reset, so a sitting cat keeps phase 2.
        if (phase == 1)
            phase = 0

        creature.onControlPoint.removeListener(controlPointListener)
    }

    override fun update(t: Long) {
        when (phase) {
            1 -> {
                if (initialWaitLeft != -1f) {
                    initialWaitLeft -= t
                    if (initialWaitLeft < 0) {
                        initialWaitLeft = -1f
                        turning = true

                        creature.setX(creature.currentX)
                        creature.targetX = 0.02f * creature.scale
                    }
                } else if (turning && creature.targetX.isNaN()) {
                    checkNotNull(nextBehavior).start()
                    startSitting()
                }

                if (!turning) {
                    pauseLeft -= t
                    if (pauseLeft < 0) {
                        chooseTurnTarget()
                        pauseLeft = RandomUtils.randomFloat(pauseRange)
                    }
                }
            }
            2 -> {
                if (sitWaitLeft != -1f) {
                    sitWaitLeft -= t
                    if (sitWaitLeft < 0) {
                        sitWaitLeft = -1f

                        val choice = Random.Default

                        // The two rolls are separate: 10% flip the direction, then 0.9 × 0.2 = 18%
                        // swap the pose, leaving 72% to start walking.
                        if (choice.nextFloat() < 0.1f) { // 10%
                            creature.direction = StateUtils.flipDirection(creature.direction)
                            sitWaitLeft = sitWaitRange.random()
                        } else if (choice.nextFloat() < 0.2f) {
                            val skin = creature.skin
                            val pose = skin.armature?.name
                            skin.setPose(
                                if (pose == "SitDown")
                                    "SitUp"
                                else
                                    "SitDown"
                            )
                            sitWaitLeft = sitWaitRange.random()
                        } else
                            startWalking()
                    }
                }
            }
        }
    }

    private fun startWalking() {
        phase = 1
        turning = false

        val behavior = WalkBehavior(creature)
        nextBehavior = behavior

        creature.targetX = creature.findTargetX()

        initialWaitLeft = initialWaitRange.random()
        pauseLeft = pauseRange.random()

        setBehavior(behavior)
    }

    private fun chooseTurnTarget() {
        val moveRange = Cat.moveSpeedRange
        // With the 0.02 to 0.12 speed range, each turn shifts by 0.0125 × scale. At scale 1 and
        // currentX 0.115, a rightward shift gives 0.1275, which is clamped to 0.12.
        val turningShift = (moveRange.max - moveRange.min) / 8f

        // The side depends on a coin flip and on whether currentX lies within 0.04 × scale of 0,
        // so the same coin result gives opposite sides on either side of that line.
        val goLeft = (creature.currentX - creature.scale * 0.04f < 0) == (Random.nextFloat() < 0.5f)

        val turningOffset = (if (goLeft) -turningShift else turningShift) * creature.scale

        val minTarget = moveRange.min * creature.scale
        val maxTarget = moveRange.max * creature.scale
        val cleanTarget = creature.currentX + turningOffset

        creature.targetX = min(maxTarget, max(minTarget, cleanTarget))
    }

    private fun startSitting() {
        phase = 2
        creature.skin.selectSkin("default")
        creature.skin.setPose(if (Random.nextFloat() < 0.5) "SitUp" else "SitDown")
        sitWaitLeft = sitWaitRange.random()
    }

    private fun endBehavior() {
        finish()
    }

    /**
     * A tap first wakes a sitting cat, then moves it straight to the top of the move range and
     * aims it there.
     */
    fun onMouseDown() {
        if (phase == 2) {
            startWalking()
        }

        val targetX = Cat.moveSpeedRange.max * creature.scale
        creature.setX(targetX)
        creature.targetX = targetX
        creature.setDirectionSpeed(targetX)
    }

    companion object {
        private val initialWaitRange = FloatRange(1_000f, 60_000f)
        private val sitWaitRange = FloatRange(500f, 15_000f)
        private val pauseRange = FloatRange(1_000f, 15_000f)
    }
}
