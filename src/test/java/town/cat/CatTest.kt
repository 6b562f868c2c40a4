/*
 * Drives one cat through a World in simulated time: it walks in its "Profile" armature, sits, is
 * tapped back into a walk at top speed, and its browse script ends once it passes narrowed world
 * bounds. The walk loop stops after 200,000 ms in 50 ms steps, so a cat that never sits fails the
 * next assertion instead of hanging the test.
 */
package town.cat

import app.workout.World
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.InteractionEvent

@RunWith(RobolectricTestRunner::class)
class CatTest {
    @Test
    fun catWalksSitsIsTappedAndLeavesPastItsBounds() = World().use { w ->
        val cat = w.cat(-1e6f, 1e6f)
        val script = cat.script as CatBrowseScript
        val max = Cat.moveSpeedRange.max * cat.scale
        var left = 200_000L
        while (cat.skin.armature?.name == "Profile" && left > 0) {
            w.run(50) { assertTrue(cat.currentX <= max + 1e-6f) }
            left -= 50
        }
        assertTrue(cat.skin.armature?.name in setOf("SitUp", "SitDown"))
        val x = cat.worldX
        w.run(1_000L)
        assertEquals("a sitting cat stays", x, cat.worldX, 0f)
        cat.doTap(InteractionEvent())
        assertEquals("Profile", cat.skin.armature?.name)
        assertEquals(max, cat.currentX, 1e-6f)
        assertEquals(0L, cat.idleTime)
        // turning is private, so the test reads it through reflection.
        val turning = CatBrowseScript::class.java.getDeclaredField("turning").apply { isAccessible = true }
        assertFalse("the new walk's wait picks turns again", turning.getBoolean(script))
        script.minWorldX = cat.worldX - 10f
        script.maxWorldX = cat.worldX + 10f
        w.run(2_000L)
        assertFalse(script.isActive)
    }
}
