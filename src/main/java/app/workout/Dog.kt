/*
 * Runs a skeleton creature through an endless loop that alternates an idle wait with a randomly
 * chosen activity script. planIdle starts an IdleScript whose finish listener calls planNext.
 * planNext, or any start method, runs an activity whose finish listener calls planIdle again.
 * Every activity except the fisherman branch of planNext gets its outdoor-weather flag from
 * alternate(), which flips on each call. The disabled flag blocks new activities: most start
 * methods return at once, while startFetch and planNext fall back to another idle wait.
 */
package app.workout

import core.Clock
import pet.StickScript
import kotlin.random.Random
import park.ParkScene
import rs.lib.mp.gl.actor.ActorScriptRunner
import scripts.ActorScript
import scripts.IdleScript
import skeleton.SkeletonCreature
import util.IntRandom

class Dog(
    skelCreature: SkeletonCreature,
) : ActorScriptRunner(skelCreature) {
    private val creature = skelCreature
    private val landscape = skelCreature.landscapeView
    /**
     * Throws IllegalStateException when the landscape root is not a ParkScene or its scene is
     * null, so a dog can only be built inside a park scene.
     */
    private val scene = checkNotNull((landscape.getRoot() as? ParkScene)?.scene)
    private val worldView = scene.getWorldView()
    private val random: Random
    private val seasons: List<String>
    private val isTouchDevice: Boolean = skelCreature.context.device.isTouch()
    val season: String
    /**
     * The chicken counts only when the world view has a child named "chicken" and the device is
     * not touch-based; planNext relies on this to keep mood 6 out.
     */
    private val hasChicken: Boolean = worldView.getChildByNameOrNull("chicken") != null && !isTouchDevice
    var disabled: Boolean = false

    private val dogRandom = IntRandom(1)
    private val choiceRandom = IntRandom(1)
    private val moodRandom = IntRandom(2)

    /**
     * IdleScript runs with this listener, so each finished wait leads to planNext.
     */
    private val onBarkDone = object : ActorScript.Listener {
        override fun onFinish(s: ActorScript) {
            planNext()
        }
    }

    /**
     * Activity scripts run with this listener, so finishing one starts a new idle wait.
     */
    private val onPlanFinished = object : ActorScript.Listener {
        override fun onFinish(s: ActorScript) {
            planIdle()
        }
    }

    init {
        random = Random(Clock.now())
        seasons = listOf("holiday", "normal", "winter")
        season = seasons.random()
    }

    override fun onActivate() {
        planIdle();
        super.onActivate()
    }

    /**
     * True only while enabled and the current child script is an active IdleScript, that is, while
     * the dog is between activities; startFetch uses this as its check that the dog is free.
     */
    fun isFetching(): Boolean {
        if (disabled)
            return false
        val current = childScript ?: return false
        return current is IdleScript && current.isActive
    }

    fun startFetch() {
        if (disabled) {
            planIdle()
            return
        }
        if (!isFetching())
            // Something else is happening
            return
        val b = DogChickenHunt(this, creature)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun startChase(dogActor: SkeletonCreature) {
        if (disabled)
            return
        var script = DogScript(this, creature)
        script.setOutdoorWeather(alternate())
        runScript(script, onPlanFinished)
        // If the chase did not become active, the dog waits for dogActor. It then forces
        // dogActor's StickScript to state 3, which throws for any other script, and retries with
        // the third argument true.
        if (!script.isActive) {
            dogActor.onReady({
                val current = checkNotNull(dogActor.getScript() as? StickScript)
                current.setTask(3, 0)
                script = DogScript(this, creature, true)
                script.setOutdoorWeather(alternate())
                runScript(script, onPlanFinished)
            })
        }
    }

    fun startNap() {
        if (disabled)
            return
        val b = FishermanScript(this, creature)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun startBark() {
        if (disabled)
            return
        val b = SwimmingActor(this, creature)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun startPlay() {
        if (disabled)
            return
        val b = UmbrellaScene(this, creature)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun startWander() {
        if (disabled)
            return
        val kind = choiceRandom.nextInt(3)
        val b = FitnessScene(this, creature, kind)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun startSniff() {
        if (disabled)
            return
        val b = FitnessScene(this, creature, 2)
        b.setOutdoorWeather(alternate())
        runScript(b, onPlanFinished)
    }

    fun planIdle() {
        if (this.isDisposed || !this.isActive)
            return
        // Waits a duration drawn from [20000, 40000), then onBarkDone moves on to planNext.
        runScript(IdleScript(random.nextLong(20_000, 40_000)), onBarkDone)
    }

    fun planNext() {
        if (this.isDisposed || !this.isActive)
            return

        if (disabled) {
            planIdle()
            return
        }
        var script: HomeWalkActor
        // Rolls of 1 or 2 (two in three) pick a mini scene; a roll of 0 chooses between the
        // fisherman and a fitness scene.
        val choice = random.nextInt(3)

        if (choice == 0) {
            val kind = dogRandom.nextInt(2)
            when (kind) {
                1 -> {
                    script = FishermanScript(this, creature)
                    // Advances the alternation counter without calling alternate(), which shifts
                    // the parity that the next activity's weather flag reads.
                    choiceDiscriminator++
                }
                else -> {
                    val subKind = choiceRandom.nextInt(3)
                    script = FitnessScene(this, creature, subKind)
                    script.setOutdoorWeather(alternate())
                }
            }
        } else {
            var kind = moodRandom.nextInt(7)
            // Without a chicken the loop re-rolls, so mood 6 never reaches MiniSceneActor.
            if (kind == 6 && !hasChicken)
                // Avoid playing with a non-existent chicken.
                while (kind == 6)
                    kind = moodRandom.nextInt(7)
            script = MiniSceneActor(this, creature, kind)
            script.setOutdoorWeather(alternate())
        }
        runScript(script, onPlanFinished)
    }

    private var choiceDiscriminator = 0
    /**
     * Returns true on even counts and then increments, so successive calls see 0, 1, 2 and yield
     * true, false, true.
     */
    private fun alternate(): Boolean = choiceDiscriminator++ % 2 == 0
}
