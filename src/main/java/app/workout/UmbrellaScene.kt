/*
 * Runs a walking actor that opens an umbrella, walks a fixed route with it and puts it away again.
 * prepare places the actor, invisible, at waypoint 2 and queues two lead-in states before the base
 * setup. addTasks queues the opening (2000), a series of state-1 steps and the closing (2001).
 * applyState starts the open or close animation. updateAnim brakes the actor, attaches the
 * umbrella item once the opening finishes and eases the actor back toward waypoint 2 while
 * closing.
 */
package app.workout

import core.Logger
import app.creature.HostProvider
import app.gl.Point
import spinebody.SpineBodyController
import skeleton.SkeletonCreature
import kotlin.math.exp
import rs.lib.mp.spine.SpineObject

class UmbrellaScene(stage: Dog, creature: SkeletonCreature): HomeWalkActor(stage, creature) {
   /**
    * Null when the owner is not a HostProvider; createUmbrella then never attaches the umbrella
    * model.
    */
   private val host = (getContext().getOwner() as? HostProvider)?.getHost()

    init {
        setWalkMode(1)
        setCarriesItem(true)
    }

    override fun applyState(stateIndex: Int, newStateIndex: Int) {
        if (isLogEnabled()) Logger.info("===" + actor.name + ".setState(" + getStateName(stateIndex) + ", " + newStateIndex + ")")
        if (stateIndex < 2000) {
            super.applyState(stateIndex, newStateIndex)
            return
        }
        setCurrentState(stateIndex)
        setStateArg(newStateIndex)
        // 2000 opens the umbrella, 2001 puts it away
        when (getCurrentState()) {
            2000 -> {
                // Both states make the spine visible again, since prepare hid it.
                getSpine().setAlpha(1f)
                playAnimationOnTrack( 0, "umbrella/start_left", false)
            }
            2001 -> {
                getSpine().setAlpha(1f)
                // The umbrella item is detached before the closing animation starts.
                removeItem(UmbrellaScene.UMBRELLA)
                playAnimationOnTrack( 0, "umbrella/end_left", false)
            }
        }
    }

    override fun addTasks() {
        getTasks().add(Pair(1005, 0))
        getTasks().add(Pair(1006, 0))

        getTasks().add(Pair(2000, 0))
        getTasks().add(Pair(1, 9))
        getTasks().add(Pair(1, 12))
        getTasks().add(Pair(1, 14))
        getTasks().add(Pair(1, 15))

        getTasks().add(Pair(1, 10))
        getTasks().add(Pair(1, 11))
        getTasks().add(Pair(1, 13))
        getTasks().add(Pair(1, 20))

        getTasks().add(Pair(1, 3))

        getTasks().add(Pair(1, 2))

        getTasks().add(Pair(2001, 0))
        getTasks().add(Pair(1004, 0))

    }

    override fun createdUmbrellaPlaceholder() {
        super.createdUmbrellaPlaceholder()
        // The UMBRELLA item is removed right after the base placeholder is created.
        removeItem(UMBRELLA)
    }

    override fun prepare() {
        val position = getWalkPath().getWaypoint(2).getPosition()
        actor.setWorldX(position.getX())
        actor.setWorldZ(position.getY() + 2f)
        getSpine().setAlpha(0f)
        // Refreshes the spine with zero elapsed time after the alpha change.
        getSpine().update(0f)
        getTasks().add(Pair(1001, 0))
        getTasks().add(Pair(1002, 0))

        super.prepare()
    }

    override fun updateAnim(dt: Long) {
        super.updateAnim(dt)
        // dt is in milliseconds; dta is the same span in seconds.
        val dta = dt * 0.001f
        when (getCurrentState()) {
            2000 -> {
                approachVelocity(Point(0f), UMBRELLA_SPEED, dta)
                val te = getTrackEntries().get(0)
                if (te == null || te.isComplete()) {
                    // The umbrella item is attached only after the opening animation completes,
                    // just before state 3 is requested.
                    addItem(0, UMBRELLA, 0.2f, 0.93f)
                    requestState(3)
                }
            }
            2001 -> {
                getMotion().setSpeed(0f)
                approachVelocity(Point(0f), UMBRELLA_SPEED, dta)
                if (getPhase() == 2) {
                    // ease the actor back to its starting spot
                    val position = getWalkPath().getWaypoint(2).getPosition()
                    // Each frame moves the actor by the fraction t of its remaining distance, and
                    // because successive factors multiply, the result depends on elapsed time
                    // rather than on frame count. At dta = 0.016, t ≈ 0.00016.
                    val t = 1f - exp(-dta * 0.01f)
                    val worldX = actor.getWorldX()
                    actor.setWorldX(worldX + (position.getX() - worldX) * t)
                    val worldZ = actor.getWorldZ()
                    actor.setWorldZ(worldZ + (position.getY() - worldZ) * t)
                }
                val te = getTrackEntries().get(0)
                if (te == null || te.isComplete()) requestState(3)
            }
        }
    }

    override fun createUmbrella() {
        super.createUmbrella()
        // Builds a separate umbrella skeleton from umbrella.skel in the GRANDPA folder. Its name
        // is the same UMBRELLA string used as the item key by addItem and removeItem.
        val modelFactory = SpineBodyController(getContext().getOwner(), SpineObject(getContext().getRenderer()))
        modelFactory.setFolder(GRANDPA)
        modelFactory.setSkeletonName(GRANDPA)
        modelFactory.setFileNames(arrayOf( "umbrella.skel"))
        modelFactory.setAnimationName("animation")
        val model = SkeletonCreature(getContext(), modelFactory)
        model.name = UMBRELLA
        model.setScale(1f)
        model.onReady {
            host?.getContainer()?.addChild(model)
        }
    }

    companion object {
        const val UMBRELLA = "umbrella"
        @JvmField
        val GRANDPA = "grandpa"
        /**
         * Rate passed to approachVelocity when braking in states 2000 and 2001.
         */
        private val UMBRELLA_SPEED = 4f
    }
}
