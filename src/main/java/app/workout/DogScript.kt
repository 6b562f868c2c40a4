/*
 * Runs a stick-throwing scene in which this actor starts at waypoint 2 while invisible, queues an
 * opening plan, and then alternates between waiting for the dog and throwing a stick for a random
 * number of rounds. The dog and stick are found by name in the container, and the StickScript sits
 * either directly on the dog or as the child of a ParentScript. canDing is shared by three paths:
 * the throw animation's "stick" event sets it, while applyState and the StickScript's event
 * listener clear it. updateAnim moves the stick along an arc only while canDing is true.
 */
package app.workout

import core.AppConfig
import core.Clock
import core.Logger
import home.HomeLandscape
import pet.ParentScript
import pet.StickScript
import skeleton.SkeletonCreature
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random

class DogScript(parent: Dog, obj: SkeletonCreature, private val skipStart:Boolean=false ) : HomeWalkActor(parent, obj) {
    /**
     * Remaining rounds; onFinish tests it before decrementing, so a starting value of 3 gives
     * three requeues and then the exit on the fourth call.
     */
    private var runs = 0
    private var animTime = 0f
    /**
     * Passed as the argument of the first plan entry and zeroed again after setup.
     */
    private var throwing = 0
    /**
     * Guards WAIT_FOR_DOG so the StickScript task is queued once per wait.
     */
    private var thrown = false
    init {
        setWalkMode(1)
    }

    private fun getFishermanScript() : StickScript? {
        val dog = getDog()
        return dog?.script as? StickScript ?: (dog?.script as? ParentScript)?.child as? StickScript
    }
    override fun applyState(state: Int, boolNessKey: Int) {
        if (AppConfig.debug && isLogEnabled) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + boolNessKey + ")")

        // States below WAIT_FOR_DOG belong to the base actor.
        if (state < WAIT_FOR_DOG) {
            super.applyState(state, boolNessKey)
            return
        }

        currentState = state
        stateArg = boolNessKey
        when (currentState) {
            WAIT_FOR_DOG -> {
                thrown=false
            }
            THROW_STICK -> {
                var fisherman = getFishermanScript()
                // If the StickScript isn't ready, nothing plays and canDing stays false.
                if (fisherman != null && fisherman.isReady()) {
                    canDing = false;
                    getStick()?.let { it.isVisible = false; }
                    var tr = playAnimationOnTrack(
                        0,
                        "mini_scene/throw_stick",
                        false,
                        true
                    )
                    // the stick leaves the hand on the "stick" event
                    tr?.setListener(host.eventQueue) { _, type, _, name ->
                        if (type == 5 && name == "stick") {
                            canDing = true
                        }
                    }
                }
            }

        }
    }

    override fun onFinish() {
        // Once the rounds run out, this adds the exit entries and resets the StickScript;
        // otherwise it queues another wait and throw.
        if (runs-- == 0) {
            plan.add(Pair(1, 2))
            plan.add(Pair(1004, 0))
            plan.add(Pair(5, 0))
            getFishermanScript()?.reset()
        } else {
            plan.add(Pair(WAIT_FOR_DOG, 0))
            plan.add(Pair(THROW_STICK, 0))
        }
    }

    override fun onStop() {
        super.onStop()
        (getFishermanScript())?.reset()
        getStick()?.let { it.isVisible = false; }
    }

    override fun setupTasks() {

        // Without both the StickScript and the dog the scene can't run, so it finishes at once.
        val fisherman= getFishermanScript()
        val dog = getDog()
        if (fisherman==null || dog==null) {
            Logger.error("Failed to find dog")
            finish()
            return
        }
        if (!skipStart) {
            // Unless skipStart is set, the scene is also skipped when the StickScript is at stage
            // 4, the dog is beyond Z 350, or the dog is less than 90% opaque.
            if (fisherman.getStage() == 4 || dog.worldZ > 350f || dog.content.alpha < 0.9f) {
                finish()
                return
            }
        }

        var ww = Random(Clock.now());

        var point = walkPath.getWaypoint(2).position
        actor.worldX = point.x
        actor.worldZ = point.y + 2f
        spine.alpha = 0f
        // nextInt(3,5) excludes 5, so runs is 3 or 4.
        ww.nextInt(3,5).let { it -> runs = it }
        plan.add(Pair(4, throwing))
        plan.add(Pair(1001, 0))
        plan.add(Pair(1002, 0))
        plan.add(Pair(1005, 0))
        addDelay(1)
        plan.add(Pair(1006, 0))
        fisherman.setRequiredHits(5)
        fisherman.events.start()
        // A StickScript event ends the current flight by hiding the stick, clearing canDing and
        // setting its task (5, 1).
        fisherman.events.addListener {
            canDing = false

            getStick()?.let{
                it.isVisible=false
            }

            fisherman.setTask(5, 1)
        }
        super.setupTasks()
        throwing = 0
    }


    /**
     * True from the "stick" animation event until a StickScript event; while it is true, the stick
     * is drawn in flight.
     */
    private var canDing = false;

    override fun updateAnim(diffTime: Long) {
        super.updateAnim(diffTime)
        var mt = diffTime*0.001f
        when (currentState) {
            WAIT_FOR_DOG -> {
                var fisherman = getFishermanScript()
                var dog = getDog()
                if (fisherman == null || dog == null || !fisherman.isReady()) {
                    requestState(3)
                    return
                }
                if (fisherman.isFinished()) {
                    fisherman.release()
                    requestState(3)
                    return
                }
                var len = dog.worldX - actor.worldX
                var dist = abs(len)
                if (!thrown && dist<=70) {
                    fisherman.queueTask(5, 1)
                    thrown=true
                }
                // This is the share of the dog's Z offset that is kept: at a distance of 100 or
                // more it is 1, so Z is unchanged; at 50 it is 0.5, so an offset of 4 becomes 2;
                // at 0 the dog snaps to z.
                var cp= Math.min(Math.max(dist/100f,0f),1f)

                // While the StickScript is in state 1000, the target moves from 3 below to 3 above
                // this actor's Z as progress goes from 0 to 1; otherwise it sits 3 units against
                // the dog's direction sign.
                var z = if (fisherman.getState()==1000) actor.worldZ + (6f * fisherman.getProgress() -3f) else actor.worldZ - dog.directionSign*3f

                dog.worldZ = z + (dog.worldZ-z)*cp

            }

            THROW_STICK -> {
                var fisherman = getFishermanScript()
                if (getDog()==null || getStick() == null || fisherman == null || !fisherman.isReady()) {
                    requestState(3)
                    return
                }
                if (canDing) {
                    var d = getDog()!!
                    var s = getStick()!!
                    // The first frame of a flight makes the stick visible and restarts the flight
                    // clock.
                    if (!s.isVisible) {
                        s.isVisible = true
                        animTime=0f
                    }
                    // stick flies from the thrower towards the dog
                    var pp = Math.min(Math.max(animTime/0.6f,0f),1f) //normalized progress
                    var parabolaTime = 1f - ((2f*pp - 1f).pow(2))   // arc height: 0 at both ends, 1 in the middle
                    // X moves linearly from 70 left of the thrower to 32 right of the dog.
                    var startX = actor.worldX - 70f
                    s.worldX = startX + (d.worldX + 32f - startX)*pp
                    // Y is -60 at both ends and -80 at the peak.
                    s.worldY = -60f - (parabolaTime*20f)
                    s.worldZ = actor.worldZ
                    // The stick turns from -45° through one full turn; the factor converts degrees
                    // to radians.
                    s.rotation = (-45f - 360f* pp)* 0.017453292f
                    // Scale shrinks from 0.5 at release to 0.3 on arrival.
                    s.scale = -0.19999999f* pp + 0.5f
                    animTime+=mt
                } else if (!fisherman.isFinished()) {
                         requestState(3)
                   }

            }
        }

    }

    override fun onFinished() {
        super.onFinished()
        (host.getLandscape() as? HomeLandscape)?.getController()?.resetState()
    }

    private fun getDog(): SkeletonCreature? {
        // Either lookup returns null if the child is missing or isn't a SkeletonCreature.
        return container.getChildByNameOrNull("dog") as? SkeletonCreature
    }
    private fun getStick(): SkeletonCreature? {
        return container.getChildByNameOrNull("stick") as? SkeletonCreature;
    }
    companion object {
        const val WAIT_FOR_DOG = 2000
        const val THROW_STICK = 2001
    }
}
