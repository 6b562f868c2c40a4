/*
 * Drives the grandpa's Dog and its activity scripts through a simulated World, moving the clock in
 * 50 ms frames and checking states, skeleton views and nearby creatures. Each test gets a fresh
 * World in setUp. The World's grandpa supplies the Dog and, through dog.actor, the creature the
 * scripts move. tearDown puts Clock back on system time. Most tests call trace, which starts a
 * script on the Dog, runs it to its end and returns its (state, arg) history with repeats
 * collapsed. A callback can sample the scene on each frame.
 */
package app.workout

import animal.AnimalScene
import chicken.ChickenScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pet.StickScript
import scripts.IdleScript
import skeleton.SkeletonCreature

@RunWith(RobolectricTestRunner::class)
class WorkoutScriptsTest {
    /**
     * Rebuilt before every test, so creatures and clock time start fresh.
     */
    private lateinit var w: World
    private lateinit var dog: Dog
    private lateinit var g: SkeletonCreature

    @Before
    fun setUp() {
        w = World()
        dog = w.grandpa()
        // The creature the Dog drives; each script under test is built on both.
        g = dog.actor
    }

    @After
    fun tearDown() = w.close()

    /** Runs s on the grandpa to its end; the (state, arg) steps it went through. */
    private fun trace(s: HomeWalkActor, onFrame: () -> Unit = {}): List<Pair<Int, Int>> {
        val steps = mutableListOf<Pair<Int, Int>>()
        dog.runScript(s, null)
        // Ten simulated minutes cap the run, so a script that never ends fails the assertion below
        // instead of looping forever.
        var left = 600_000L
        while (s.isActive && left > 0) {
            w.run(50) {
                // Records only changes: frames (1, 2), (1, 2), (1, 3) give [(1, 2), (1, 3)], while
                // a pair seen again after another is added again. The sample is taken after the
                // frame's ticks.
                if (steps.lastOrNull() != s.currentState to s.stateArg) steps.add(s.currentState to s.stateArg)
                onFrame()
            }
            left -= 50
        }
        assertFalse("runs to its end", s.isActive)
        return steps
    }

    /**
     * Placed at depth 175 with a ChickenScript; returns the creature, whose script is reached
     * through .script.
     */
    private fun chicken(name: String, x: Float) = w.creature(name, x, 175f).also { it.script = ChickenScript(it) }

    @Test
    fun dogAlternatesIdleWithPlannedActivity() {
        assertTrue(dog.childScript is IdleScript)
        // Counts idle time in whole frames. t includes the frame on which the activity replaced
        // IdleScript, hence the extra 50 ms in the upper bound.
        var t = 0L
        while (dog.childScript is IdleScript) {
            w.run(50)
            t += 50
        }
        assertTrue("idle lasts 20 to 40 s: $t", t in 20_000L..40_050L)
        val activity = dog.childScript
        assertTrue(activity is FishermanScript || activity is FitnessScene || activity is MiniSceneActor)
        // During an activity, startFetch must leave the running script in place.
        dog.startFetch()
        assertTrue("startFetch only interrupts idling", dog.childScript === activity)
        while (dog.childScript === activity) w.run(50)
        assertTrue(dog.childScript is IdleScript)
        // Back at idle, the same call starts the chicken hunt.
        dog.startFetch()
        assertTrue(dog.childScript is DogChickenHunt)
        // Once the Dog is disabled, the running hunt has one minute to give way to idling, and no
        // activity may start during the six minutes.
        dog.disabled = true
        dog.startFetch()
        repeat(6) {
            w.run(60_000L)
            assertTrue("a disabled dog only idles", dog.childScript is IdleScript)
        }
    }

    @Test
    fun miniSceneWalksItsCourseOutAndBack() {
        val steps = trace(MiniSceneActor(dog, g, 1))
        // The (2001, 0) step splits the walk: state-1 args before it are the way out, those after
        // it the way back.
        val gesture = steps.indexOf(2001 to 0)
        val out = steps.take(gesture).filter { it.first == 1 }.map { it.second }
        val back = steps.drop(gesture).filter { it.first == 1 }.map { it.second }
        assertTrue(out.isNotEmpty())
        // The way back retraces the way out in reverse, minus its last stop, and ends at 2: out
        // [3, 18] requires back [3, 2].
        assertEquals(listOf(2) + out.dropLast(1), back.reversed())
        // The last entry is the state the script stopped in; the one before it must be 1004.
        assertEquals(1004, steps[steps.size - 2].first)
        assertEquals(0f, g.getBody().getView().alpha, 0f)
    }

    @Test
    fun miniSceneFeedsTheChickens() {
        val c = chicken("chicken", 455f).script as ChickenScript
        var fed = false
        // Latches true if the chicken is feeding on any frame of the scene.
        trace(MiniSceneActor(dog, g, 6)) { fed = fed || c.isFeeding }
        assertTrue(fed)
    }

    @Test
    fun fishermanSwitchesSkeletonAndFishesWeightedRounds() {
        val steps = trace(FishermanScript(dog, g))
        assertEquals("fisherman.skel", g.getBody().getView().skeletonFile)
        // The first two state-1 steps must have args 3 then 18, in that order.
        assertEquals(listOf(1 to 3, 1 to 18), steps.filter { it.first == 1 }.take(2))
        // Between one and five entries fall in 2003..2006; trace has already collapsed consecutive
        // repeats.
        assertTrue(steps.count { it.first in 2003..2006 } in 1..5)
        assertEquals(1004, steps[steps.size - 2].first)
    }

    @Test
    fun fishermansCaughtFishShows() {
        var s: FishermanScript
        // Builds and starts scripts until one's plan, made when it starts, includes
        // FISHING_SUCCESS; every other script is cancelled before the next try.
        do {
            s = FishermanScript(dog, g)
            dog.runScript(s, null)
            val caught = s.plan.any { it.first == FishermanScript.FISHING_SUCCESS }
            if (!caught) s.cancel()
        } while (!caught)
        var fishAlpha: Float? = null
        while (s.isActive) w.run(50) {
            // Keeps the last value read while in FISHING_SUCCESS; index 3 of the fish slot's
            // colour transform is the value compared with 1.
            if (s.currentState == FishermanScript.FISHING_SUCCESS) fishAlpha = g.getBody().getView().getSlotColorTransform("fish")!![3]
        }
        assertEquals(1f, fishAlpha)
    }

    @Test
    fun fitnessBuildsItsVariantsExerciseList() {
        // Starting the scene builds its plan; the set of state ids is read and the scene is
        // cancelled before it runs a frame.
        fun plan(variant: Int) = FitnessScene(dog, g, variant).let { s ->
            dog.runScript(s, null)
            s.plan.map { it.first }.toSet().also { s.cancel() }
        }
        assertTrue(plan(1).containsAll(listOf(2000, 2001, 2002, 2003, 2004, 2005, 2006, 2011, 2012, 2013, 2014, 2015)))
        // A set, so this counts distinct states: variant 0 must pick exactly two of 2007..2010.
        assertEquals(2, plan(0).count { it in 2007..2010 })
        assertTrue(plan(2).containsAll(listOf(2016, 2017, 2018, 2019, 2020, 2022)))
        val steps = trace(FitnessScene(dog, g, 1))
        // In a full variant-1 run, the last state at or above 2000 is 2003.
        assertEquals(2003, steps.last { it.first >= 2000 }.first)
    }

    @Test
    fun fitnessPlaysEachOfItsTwoWheelsForTheClipsLength() {
        // A 2.4 s wheel clip, so two plays take 4800 ms; state 2012 is timed in 50 ms frames and
        // must land within 300 ms of that.
        g.getBody().getView().defineAnimation("fitnes/wheel", 2.4f)
        val s = FitnessScene(dog, g, 1)
        var wheels = 0L
        trace(s) { if (s.currentState == 2012) wheels += 50 }
        assertEquals(4800f, wheels.toFloat(), 300f)
    }

    @Test
    fun umbrellaIsInHandFromItsStartAnimationToTheEnd() {
        val s = UmbrellaScene(dog, g)
        val heldIn = mutableSetOf<Int>()
        var heldAtStart: Boolean? = null
        val steps = trace(s) {
            // heldIn gathers each state seen while item 0 is carried; heldAtStart samples only the
            // first frame of state 2000.
            if (s.carriedItems[0]) heldIn.add(s.currentState)
            if (s.currentState == 2000 && heldAtStart == null) heldAtStart = s.carriedItems[0]
        }
        // Among states above 3, the first three are 1005, 1006 and 2000, in this order.
        assertEquals(listOf(1005, 1006, 2000), steps.map { it.first }.filter { it > 3 }.take(3))
        assertEquals(false, heldAtStart)
        // The item is in hand during state 1 but not during 1004.
        assertTrue(heldIn.toString(), 1 in heldIn && 1004 !in heldIn)
        // After the scene, the umbrella is not carried, not in the world and not in the object
        // slot.
        assertFalse(s.carriedItems[0])
        assertNull(w.world.getChildByNameOrNull("umbrella"))
        assertNull(g.getBody().getView().getSlotChild("object"))
    }

    @Test
    fun swimmerJumpsSwimsAndComesAshore() {
        val states = trace(SwimmingActor(dog, g)).map { it.first }
        // Takes the first index of each state. A missing state gives -1 and fails the all-found
        // check, and sorted indices mean the states came in this sequence.
        val order = listOf(2000, 2003, 2005, 1004).map { states.indexOf(it) }
        assertTrue(order.toString(), order.all { it >= 0 } && order == order.sorted())
        assertTrue((w.host.getLandscape() as AnimalScene).getWater().isActive)
    }

    @Test
    fun chickenHuntLiftsTheNearestScriptedChickenPast40Percent() {
        // near sits at x 455 and far at 600, both to the right of the grandpa at 400.
        val near = chicken("chicken", 455f)
        val far = chicken("chicken2", 600f)
        val s = DogChickenHunt(dog, g)
        var liftedAt = -1f
        trace(s) {
            // On the first frame the near chicken has no parent, track 0's progress fraction is
            // taken; later frames keep that value.
            if (liftedAt < 0 && near.parent == null)
                s.trackEntries[0]!!.let { liftedAt = it.trackTime / it.trackDuration }
        }
        assertTrue("lifted past 40%: $liftedAt", liftedAt > 0.4f)
        assertTrue(g.getBody().getView().getSlotChild("object") === near)
        assertTrue(far.parent === w.world)
    }

    @Test
    fun dogScriptThrowsTheStickAtTheClipsKeyTowardsTheDog() {
        // A scripted pet at x 300, depth 210, and a hidden stick creature that the throw makes
        // visible.
        val pet = w.creature("dog", 300f, 210f).also { it.script = StickScript(it) }
        val stick = w.creature("stick").also { it.isVisible = false }
        val flight = mutableListOf<Float>()
        val releasedAt = mutableListOf<Float>()
        var shown = false
        trace(DogScript(dog, g)) {
            val e = g.getBody().getView().state.getCurrent(0)
            // On each frame the stick turns visible, records where track 0 is in the throw clip,
            // or -1 if another clip plays; World puts the stick key at 0.4 s.
            if (stick.isVisible && !shown) releasedAt.add(if (e?.animationName == "mini_scene/throw_stick") e.trackTime else -1f)
            shown = stick.isVisible
            // The stick's horizontal offset from the point 32 units right of the pet, sampled
            // while the stick is visible.
            if (shown) flight.add(stick.worldX - (pet.worldX + 32f))
        }
        assertTrue(flight.size > 3)
        // More than one throw, each released between 0.4 and 0.5 s into the clip.
        assertTrue("the throw plays from its start to its key: $releasedAt", releasedAt.size > 1 && releasedAt.all { it in 0.4f..0.5f })
        // The stick starts more than 250 units left of that point and gets within 60 of it.
        assertTrue("the stick flies to the dog: $flight", flight.first() < -250f && flight.max() > -60f)
    }

    @Test
    fun chaseRefusedByADeepDogForcesItsGameAndStartsAgain() {
        // The pet stands at depth 400; the chase must still end with a running DogScript and a
        // ready StickScript.
        val pet = w.creature("dog", 300f, 400f).also { it.script = StickScript(it) }
        dog.startChase(pet)
        assertTrue(dog.childScript is DogScript && dog.childScript!!.isActive)
        assertTrue((pet.script as StickScript).isReady())
    }

    @Test
    fun dogScriptFinishesWhenTheDogIsMissing() {
        // No creature named dog exists in this world, so the script ends inside runScript.
        val s = DogScript(dog, g)
        dog.runScript(s, null)
        assertFalse(s.isActive)
    }
}
