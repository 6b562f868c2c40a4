/*
 * Builds a World seeded with 42 and attaches each creature's script after placing it. On every
 * step of the five-minute run, the callback reads the grandpa's child script, the horse's state
 * and the cat's armature. It prints a line only when a character's value differs from the last one
 * printed for it.
 */
package app.workout

import chicken.ChickenScript
import mimerex.village.grandpa.GrandpaActor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pet.StickScript
import scripts.IdleScript

/**
 * The README example: a small world (the grandpa at his door, a dog with its stick game, three
 * chickens, a horse, a town cat) run for five simulated minutes; prints each state change.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCharactersExample {
    @Test
    fun run() = World(start = 42L).use { w ->
        val dog = w.grandpa()
        w.creature("dog", 300f, 210f).let { it.script = StickScript(it) }
        for ((i, x) in listOf(455f, 470f, 600f).withIndex())
            w.creature(if (i == 0) "chicken" else "chicken${i + 1}", x, 175f).let { it.script = ChickenScript(it) }
        val horse = w.creature("horse")
        val horseScript = GrandpaActor(horse, 0)
        horse.script = horseScript
        val cat = w.cat(-10_000f, 10_000f)
        val seen = HashMap<String, String>()
        fun show(who: String, state: String) {
            // HashMap.put returns the previous value, so an unchanged state prints nothing, while
            // a character's first report always prints.
            if (seen.put(who, state) == state) return
            val s = w.time / 1000.0
            // Time prints as minutes:seconds, so 75500 ms prints as 1:15.5.
            println(String.format("%3d:%04.1f %-8s %s", (s / 60).toInt(), s % 60, who, state))
        }
        w.run(5 * 60_000L) {
            // The grandpa's walk is shown only outside state 0, with its target added in state 1.
            when (val c = dog.childScript) {
                is HomeWalkActor -> if (c.currentState != 0) show("grandpa", c.javaClass.simpleName + " " +
                    c.getStateName(c.currentState) + if (c.currentState == 1) " to ${c.stateArg}" else "")
                is IdleScript -> show("grandpa", "idle")
            }
            show("horse", horseScript.getStateName(horseScript.getCurrentState()))
            show("cat", if (cat.script?.isActive == true) cat.skin.armature?.name ?: "-" else "gone")
        }
    }
}
