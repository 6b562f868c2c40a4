/*
 * Tests LandscapePart inside a Landscape. The cases cover preloading and timeouts; finding,
 * wrapping or creating the part's display object on the stage; anchored placement; visibility;
 * pseudo-Z; depth placement; detaching and disposing. Every test shares an 800 by 600
 * LandscapeView at 2 pixels per metre with the horizon at y 100, and calls landscape.init(stage)
 * after filling the stage. Part supplies an optional preload task that the test finishes by hand,
 * and counts onAttached calls, so a double attach shows as a count above 1. Robolectric's main
 * looper time drives the timeouts.
 */
package landscape

import android.os.Looper
import app.model.LandscapeContext
import core.AppContext
import crash.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LandscapePartTest {
    /** A preload that ends when the test says so. */
    private class Load : Task() {
        /**
         * Does nothing, so the task stays running until the test calls finish or errorFinish.
         */
        override fun doStart() {}
    }

    private class Part(path: String?, anchor: String? = null, val load: Task? = null, timeout: Long = -1L) :
        LandscapePart(path, anchor) {
        var attachedCalls = 0

        init {
            // A timeout of -1 is passed unless the test gives one.
            setTimeout(timeout)
        }

        /**
         * Null for parts without a load; such parts count as loaded at once.
         */
        override fun createPreloadTask(): Task? = load

        override fun onAttached() {
            attachedCalls++
        }
    }

    private val stage = Stage()
    /**
     * The depth tests' expected y values come from pixelsPerMeter 2 and horizonY 100.
     */
    private val view = LandscapeView().apply {
        create(800f, 600f, 1f)
        metrics.pixelsPerMeter = 2f
        metrics.horizonY = 100f
    }
    private val landscape = Landscape(LandscapeContext(MpPixiRenderer(), stage, AppContext()), view)

    /**
     * Sets name and position and returns the same object for chaining.
     */
    private fun <T : DisplayObject> T.named(name: String, x: Float = 0f, y: Float = 0f): T = also {
        it.name = name
        it.x = x
        it.y = y
    }

    private fun box(name: String, vararg children: DisplayObject) = Container().named(name).also { c ->
        children.forEach { c.addChild(it) }
    }

    private fun names(c: Container) = c.children.map { it.name }

    @Test
    fun preloadAttachesEachPartOnItsOwnLoadAndReportsAFailedOne() {
        val ok = Part("ok", load = Load())
        val bad = Part("bad", load = Load()).apply { name = "bad" }
        val plain = Part("plain")
        listOf(ok, bad, plain).forEach { landscape.root.addChild(it) }
        landscape.init(stage)
        assertThrows(IllegalStateException::class.java) { landscape.root.init2() }
        // A part without a preload is loaded right away, while ok still waits for its Load.
        assertTrue(plain.isLoaded())
        assertFalse(ok.attached)

        // Failing one load does not hold up the others: plain is attached after it, and ok
        // attaches once its own load finishes.
        bad.load!!.errorFinish(RsError("load", null, "broken"))
        assertTrue(plain.attached)
        ok.load!!.finish()

        // The failure reaches CrashReporter with the error's message and the part's name as keys.
        assertEquals("broken", CrashReporter.keys["error.internal"])
        assertEquals("bad", CrashReporter.keys["part.name"])
        assertTrue(ok.attached)
        assertFalse(bad.isLoaded() || bad.attached)
        // Only plain and ok got display objects on the stage, each named after its path, in this
        // order.
        assertEquals(listOf("plain", "ok"), names(stage))
    }

    @Test
    fun timeoutWrapsThePartAndItsChildrenAndALateLoadAttaches() {
        val slow = Part("slow", load = Load(), timeout = 100L)
        val kid = Part("kid", load = Load())
        slow.addChild(kid)
        landscape.root.addChild(slow)
        landscape.init(stage)
        // Its own load is done, yet slow still waits on its child kid.
        slow.load!!.finish()
        assertFalse(slow.attached)

        // After the 100 ms timeout on the main looper, slow attaches without kid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(slow.attached)
        assertFalse(kid.attached)

        // kid's late load attaches it inside slow's display object.
        kid.load!!.finish()
        assertTrue(kid.attached)
        assertEquals(listOf("kid"), names(slow.getDobRequired() as Container))
    }

    @Test
    fun startFindsWrapsOrCreatesTheDobAndHidesInvisibleParts() {
        val window = Sprite().named("window")
        val lamp = Sprite().named("lamp")
        val tree = Sprite().named("tree", 5f, 6f)
        val hidden = Sprite().named("hidden")
        // Stage order before any part: house, tree, box, hidden, mark, last; tree sits at (5, 6).
        listOf(box("house", window), tree, box("box", lamp), hidden, Sprite().named("mark"), Sprite().named("last"))
            .forEach { stage.addChild(it) }
        landscape.init(stage)

        val house = Part("house")
        val wrapped = Part("tree").apply { wrapNonContainer = true }
        val inBox = Part("box/lamp")
        val invisible = Part("hidden").apply { setVisible(false) }
        val parts = listOf(house, wrapped, inBox, invisible, Part("first", "#first"), Part("before", "mark"),
            Part("orphan", "missing"))
        parts.forEach { landscape.root.addChild(it) }

        // An existing container found by path is used as is, not created.
        assertSame(stage.getChildByNameOrNull("house"), house.dob)
        assertFalse(house.isCreatedDob())
        // A non-container with wrapNonContainer gets a wrapper that takes over its position; the
        // sprite moves inside it as "content" at (0, 0).
        val wrapper = wrapped.dob as Container
        assertEquals(listOf(5f, 6f), listOf(wrapper.x, wrapper.y))
        assertSame(tree, wrapper.getChildByNameOrNull("content"))
        assertEquals(listOf(0f, 0f), listOf(tree.x, tree.y))
        // A slash path walks into child containers.
        assertSame(lamp, inBox.dob)
        // A part hidden before it is added is never attached, and its found sprite is hidden.
        assertFalse(invisible.attached)
        assertEquals(0, invisible.attachedCalls)
        assertFalse(hidden.isVisible)
        // "#first" puts its object at the front, anchor "mark" places it just before mark, and
        // orphan, whose anchor is missing, ends between mark and last. The wrapper keeps tree's
        // place and name.
        assertEquals(listOf("first", "house", "tree", "box", "hidden", "before", "mark", "orphan", "last"), names(stage))
        // Every visible part is attached exactly once.
        assertTrue(parts.filter { it !== invisible }.all { it.attached && it.attachedCalls == 1 })
    }

    @Test
    fun invisibleWrappedPartShowsItsSpriteWhenMadeVisible() {
        val tree = Sprite().named("tree")
        stage.addChild(tree)
        landscape.init(stage)
        val part = Part("tree").apply { wrapNonContainer = true; setVisible(false) }
        landscape.root.addChild(part)
        // Hiding the wrapped part hides the sprite itself.
        assertFalse(tree.isVisible)
        part.setVisible(true)
        assertTrue(tree.isVisible && tree.parent === part.dob)
    }

    @Test
    fun visibilityDepthDetachAndDispose() {
        val sprite = Sprite().named("k", 3f, 4f)
        val p = box("p", sprite)
        stage.addChild(p)
        landscape.init(stage)
        val part = Part("p")
        val kid = Part("k")
        part.addChild(kid)
        landscape.root.addChild(part)

        // Hiding detaches the part and its child and hides the container; showing reattaches both.
        part.setVisible(false)
        assertFalse(part.attached || kid.attached)
        assertFalse(p.isVisible)
        part.setVisible(true)
        assertTrue(part.attached && kid.attached && p.isVisible)

        // With 2 pixels per metre, a pseudo-Z of 200 reads back as 100 pixels.
        part.setPseudoZ(200f)
        assertEquals(100f, part.getPseudoZPixels(), 0f)
        // The pseudo-Z set earlier is applied to the container again after a hide and show.
        part.setVisible(false)
        part.setVisible(true)
        assertEquals(200f, p.pseudoZ, 0f)

        // Depth 10 puts the ground 1.6 * 2 / 10 below the horizon at 100.
        part.setAlpha(10f)
        // x stays 3; y = 100 + 1.6 * 2 / 10 + 4 = 104.32, the ground offset plus the sprite's own
        // y.
        kid.refreshTransform()
        assertEquals(3f, sprite.x, 0f)
        assertEquals(104.32f, sprite.y, 0.001f)
        // Depth 20 gives 100 + 3.2 / 20 + 4 = 104.16, so a new depth replaces the old offset
        // rather than adding to it.
        part.setAlpha(20f)
        kid.refreshTransform()
        assertEquals(104.16f, sprite.y, 0.001f)
        // Detaching puts the sprite back at its own (3, 4).
        kid.detach()
        assertEquals(listOf(3f, 4f), listOf(sprite.x, sprite.y))

        // No object is named made, so one is created inside the parent's container.
        val made = Part("made")
        part.addChild(made)
        assertSame(p, made.dob?.parent)
        // dispose removes the part from the root and disposes its children. kid loses its parent,
        // and the created object is taken out while the found sprite stays in p.
        part.dispose()
        assertFalse(landscape.root.children.contains(part))
        assertTrue(part.disposed && made.disposed && kid.disposed)
        assertNull(kid.parent)
        assertEquals(listOf("k"), names(p))
    }

    @Test
    fun alphaReachesAGrandchildThroughAChildWithoutItsOwnDepth() {
        val sprite = Sprite().named("k", 3f, 4f)
        stage.addChild(box("p", box("m", sprite)))
        landscape.init(stage)
        val part = Part("p")
        val kid = Part("k")
        part.addChild(Part("m").also { it.addChild(kid) })
        landscape.root.addChild(part)

        // Only p has a depth; kid reaches it through m, and the second refresh gives the same
        // 104.16 as a direct child would.
        part.setAlpha(10f)
        kid.refreshTransform()
        part.setAlpha(20f)
        kid.refreshTransform()
        assertEquals(104.16f, sprite.y, 0.001f)
    }
}
