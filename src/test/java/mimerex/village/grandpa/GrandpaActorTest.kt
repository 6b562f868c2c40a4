/*
 * Runs GrandpaActor on a horse creature in a simulated World. One test checks the states and track
 * animations the actor cycles through; the other checks, for variant 4, the sleigh that carries
 * the grandpa. Both tests build the grandpa first and run minutes of 50 ms frames.
 */
package mimerex.village.grandpa

import app.workout.World
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.spine.SpineObject

@RunWith(RobolectricTestRunner::class)
class GrandpaActorTest {
    @Test
    fun horseLoopsItsActionsWithTailAndManeTimers() = World().use { w ->
        w.stage.camera.setSize(3000f, 600f)
        w.grandpa()
        val horse = w.creature("horse")
        val s = GrandpaActor(horse, 0)
        horse.script = s
        val states = mutableSetOf<Int>()
        val tracks = mutableSetOf<String>()
        val spine = horse.getBody().getView()
        // Five simulated minutes, collecting each state seen and the clip names on tracks 1 and 2.
        w.run(300_000L) {
            states.add(s.getCurrentState())
            for (t in 1..2) spine.state.getCurrent(t)?.let { tracks.add("$t ${it.animationName}") }
        }
        assertTrue(s.isActive)
        assertTrue(states.toString(), states.containsAll(listOf(1, 7, 6, 11, 1002, 1003, 1004)))
        assertTrue(tracks.toString(), tracks.any { it.startsWith("1 idle/tail") } && tracks.any { it in setOf("2 idle/waving_mane", "2 idle/head_neighs") })
    }

    @Test
    fun sleighCarriesTheIdleGrandpaUntilTheHorseLeaves() = World().use { w ->
        val dog = w.grandpa()
        val horse = w.creature("horse")
        val s = GrandpaActor(horse, 4)
        horse.script = s
        // The sleigh is the last world child other than the horse, added once the actor is created
        // and set.
        val sleigh = w.world.children.last { it !== horse }
        val grandpaSpine = dog.actor.getBody().getView()
        // While the sleigh holds him, the grandpa's Dog is disabled and his skeleton view sits in
        // the sleigh's "Grandpa" slot.
        assertTrue(dog.disabled)
        assertTrue(((sleigh as skeleton.SkeletonCreature).getBody().getView() as SpineObject).getSlotChild("Grandpa") === grandpaSpine)
        // Within two minutes the actor ends, the Dog is enabled again and the sleigh leaves the
        // world.
        w.run(120_000L)
        assertFalse(s.isActive)
        assertFalse(dog.disabled)
        assertEquals(null, sleigh.parent)
    }
}
