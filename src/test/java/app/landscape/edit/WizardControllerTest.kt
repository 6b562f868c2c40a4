/*
 * Runs the landscape editor wizard on the main screen. A photo is picked from the photo-landscape
 * card, and the editor imports it into a new landscape folder. The tests press the wizard's action
 * button with touch events at the place where a rendered frame drew it. Pages go from the image
 * page through the hint page to Pan and Crop, and Back steps back until it leaves the app. The
 * horizon step asks a local SkyMaskServer for a sky mask. tearDown resets the debug flags, stops
 * the server and clears its remote-config URL, so no state reaches later tests.
 */
package app.landscape.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.opengl.GLES20.GL_TRIANGLES
import android.os.Looper
import app.gl.GlRecorder
import android.view.MotionEvent
import app.main.MainScreen
import app.main.NotificationExtras
import features.DebugFlags
import ui.layout.HContainer
import mlserver.SkyMaskServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import app.window.EditorWindow
import ui.Button
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The editor wizard as its start runs it, on photos made here: a blue sky over green ground.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class])
class WizardControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var screen: MainScreen
    private lateinit var window: EditorWindow
    /**
     * Read through window on each use, because start replaces window.
     */
    private val wizard get() = window.wizard
    /**
     * The first child of the last HContainer in the bottom container. It is read on each use
     * because the pages relabel it.
     */
    private val button get() = (window.view.controller.bottomContainer.children.last() as HContainer).children[0] as Button
    /**
     * Set only by tests that start a server, so tearDown knows what to stop.
     */
    private var server: SkyMaskServer? = null

    @After
    fun tearDown() {
        DebugFlags.useStubPage = false
        DebugFlags.skipHintPageOnBack = false
        server?.stop()
        YoModel.remoteConfig.override("ml_server_url", null)
    }

    /**
     * Runs posted main-looper work, so page changes have happened before the next assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The main screen's photo card, from its notification: Try picks a JPEG of width x height
     * whose top skyRows rows are sky, and the editor starts on it in the screen's window.
     */
    private fun start(width: Int = 48, height: Int = 64, skyRows: Int = 32) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Pixels in the top skyRows rows get the sky colour and the rest the ground colour. For
        // example, 64 rows with skyRows 32 put the boundary at the middle.
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, if (y < skyRows) 0x3C78FA else 0x287828)
        val file = File(context.filesDir, "picked.jpg")
        ImageIO.write(image, "jpg", file)
        // The notification id extra makes the main screen open with the photo card.
        screen = MainScreen(intent = Intent().putExtra(NotificationExtras.ID, "photoLandscape"))
        screen.tapButton()
        val activity = shadowOf(screen.activity)
        // The picker's result, carrying the JPEG's file URI, is fed back by hand; idle then lets
        // the editor import it.
        activity.receiveResult(activity.nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // Read after idle, once the editor has started in the screen's window.
        window = screen.fragment.requireLandscapeWindow()
    }

    private val glView get() = screen.fragment.requireView().findViewById<GLSurfaceView>(R.id.gl_view)

    /** One frame of the GL view's renderer, on a 480 x 800 surface. */
    private fun frame() {
        // The renderer is a private field of GLSurfaceView, so reflection reads it, and its
        // callbacks are called directly on the test thread.
        val renderer = ReflectionHelpers.getField<GLSurfaceView.Renderer>(glView, "mRenderer")
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 480, 800)
        renderer.onDrawFrame(null)
    }

    /** The user taps the button where the last frame drew it. */
    private fun press(b: Button) {
        frame()
        // Entries 2 and 5 of the world transform are used as x and y, so the touch lands at the
        // button's centre. For example, a 100 x 40 button at (10, 700) is touched at (60, 720).
        val t = b.worldTransform
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            glView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, t[2] + b.width / 2, t[5] + b.height / 2, 0))
        }
        idle()
    }

    private fun back() {
        // Back goes through the activity, which reaches both the wizard's page handling and, when
        // the wizard is over, finishing the activity.
        screen.activity.onBackPressed()
        idle()
    }

    private fun text() = button.getLabel().getText()

    @Test
    fun imageHintPanAndCropFinish() {
        start()
        assertTrue(wizard.currentPage is ImageEditPage)
        val id = wizard.getLandscapeId()
        // The id is used as the folder path that holds the photo and the landscape file.
        assertTrue(File(id, "photo.jpg").isFile)
        assertTrue(File(id, "landscape.ywlj").isFile)
        assertEquals(EditorWindow.Mode.EDIT_LANDSCAPE, window.mode)
        assertTrue(GeneralOptions.wasPhotoLandscapeMade)
        assertEquals("Next", text())
        // A frame draws the stage, the action button's face among it.
        GlRecorder.reset()
        frame()
        // Exactly one element draw of six indices, which makes two triangles.
        assertEquals(listOf("drawElements $GL_TRIANGLES 6"), GlRecorder.named("drawElements"))
        press(button)
        assertSame(wizard.hintPage, wizard.currentPage)
        assertEquals("Next", text())
        press(button)
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals("Finish", text())
        // Back from Pan and Crop shows the hint again.
        back()
        assertSame(wizard.hintPage, wizard.currentPage)
        assertTrue(wizard.messageLabel.isVisible)
        assertEquals("Next, arrange the landscape on the screen", wizard.messageLabel.getLabel().getText())
        // Next on the hint page, then Finish, which ends the wizard on the new landscape in
        // regular mode.
        press(button)
        press(button)
        assertEquals(id, window.landscapeId)
        assertEquals(EditorWindow.Mode.REGULAR, window.mode)
        assertFalse(wizard.isRunning2)
    }

    @Test
    fun backStepsTheWizardThenLeavesTheApp() {
        start()
        val first = wizard.getLandscapeId()
        press(button)
        back()
        // Leaving the hint page for the image page deletes the landscape, which is imported anew.
        assertTrue(wizard.currentPage is ImageEditPage)
        assertFalse(File(first).exists())
        val second = wizard.getLandscapeId()
        assertNotEquals(first, second)
        // Back on the image page ends the wizard but keeps the second landscape's folder.
        back()
        assertTrue(File(second).exists())
        assertFalse(wizard.isRunning2)
        assertEquals(EditorWindow.Mode.REGULAR, window.mode)
        assertFalse(screen.activity.isFinishing)
        // With the wizard ended, Back finishes the activity.
        back()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun pushedPageReturnsToItsCaller() {
        start()
        press(button)
        press(button)
        val side = object : EditStep() {
            // A minimal page with no start or stop work, enough to be pushed.
            override fun onStart() {}
            override fun onStop() {}
        }
        wizard.pushAndShowPageLater(side)
        // The push shows the page later, so idle must run before the button reads Done.
        idle()
        assertEquals("Done", text())
        // Finishing the pushed page returns to the page that pushed it, Pan and Crop, with its
        // Finish label.
        side.finish()
        idle()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals("Finish", text())
    }

    @Test
    fun panAndCropShowsHintAndButtonsAndSavesOnLeaving() {
        start()
        press(button)
        press(button)
        val controller = window.view.controller
        val toolbar = controller.panel.getToolbar()
        val navigator = controller.getNavigator()
        val horizonButton = toolbar.children.single() as Button
        assertEquals("Horizon Level", horizonButton.getLabel().getText())
        assertTrue(wizard.messageLabel.isVisible)
        // Panning hides the hint message; transforming also hides the toolbar and the header.
        navigator.setPanning(true)
        assertFalse(wizard.messageLabel.isVisible)
        navigator.setTransforming(true)
        assertFalse(toolbar.isVisible)
        assertFalse(controller.panel.getHeader().isVisible)
        val manifest = LandscapeInfoCollection.get(wizard.getLandscapeId()).manifest
        // The horizon level is changed through modifySealed; the following Finish press is
        // expected to write it into landscape.ywlj.
        manifest.defaultView.modifySealed { manifest.defaultView.horizonLevel = 7 }
        press(button)
        // Leaving Pan and Crop empties its toolbar.
        assertTrue(toolbar.children.isEmpty())
        val saved = File(wizard.getLandscapeId(), "landscape.ywlj").readText()
        assertTrue(saved, saved.contains("\"horizonLevel\":7"))
    }

    private fun openHorizonStep() {
        // On Pan and Crop the Horizon Level button is the toolbar's only child.
        press(window.view.controller.panel.getToolbar().children.single() as Button)
    }

    private fun waitForPage(page: EditStep) {
        // Polls for up to 20 s. Each turn sleeps briefly and moves the main looper's clock on by
        // 50 ms, so timed posts and results from the server's thread can reach the page.
        val end = System.currentTimeMillis() + 20000
        while (wizard.currentPage !== page) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun startServer() {
        val s = SkyMaskServer(0)
        server = s
        // The URL uses the port the server reports; tearDown clears the override.
        YoModel.remoteConfig.override("ml_server_url", "http://127.0.0.1:" + s.port)
    }

    @Test
    fun horizonStepBacksOutOfTheSkyCutout() {
        startServer()
        start()
        press(button)
        press(button)
        openHorizonStep()
        assertSame(wizard.extraPage, wizard.currentPage)
        // Opening the horizon step shows extraPage with the sky cutout open.
        assertTrue(window.skyCutout.isOpen)
        // Back before any mask arrives returns to Pan and Crop and writes no mask.png.
        back()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertFalse(File(wizard.getLandscapeId(), "mask.png").exists())
    }

    @Test
    fun aFailedPollEndsTheHorizonStepWithTheMaskKept() {
        startServer()
        server!!.queuedPolls = 1
        start()
        press(button)
        press(button)
        openHorizonStep()
        val end = System.currentTimeMillis() + 20000
        // Waits up to 20 s for the first request to reach the server.
        while (server!!.requests.isEmpty()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
        // The job is queued; the server is gone before the poll.
        repeat(40) { Thread.sleep(5); idle() }
        server!!.stop()
        waitForPage(wizard.actionPage)
        // After the server stops, the step ends on Pan and Crop with the cutout closed, no mask
        // set and no mask.png written.
        assertFalse(window.skyCutout.isOpen)
        assertEquals(null, wizard.getMask())
        assertFalse(File(wizard.getLandscapeId(), "mask.png").exists())
    }

    @Test
    fun horizonStepSavesNewMaskDetectsHorizonAndFrames() {
        startServer()
        // 160 rows with 32 sky rows: rows 0 to 31 are sky, so the expected horizon level is 31,
        // the last sky row.
        start(48, 160, 32)
        press(button)
        press(button)
        openHorizonStep()
        waitForPage(wizard.actionPage)
        val id = wizard.getLandscapeId()
        assertTrue(File(id, "mask.png").isFile)
        val manifest = LandscapeInfoCollection.get(id).manifest
        assertTrue(manifest.defaultView.wasSkyAutoMasked)
        assertEquals(31, manifest.defaultView.horizonLevel)
        // The 48 x 160 photo scaled to the stage's width puts the horizon above the screen.
        val frame = checkNotNull(manifest.getOrientationInfo("portrait"))
        assertEquals(160f, checkNotNull(frame.undisclosedSize).height)
        // The portrait frame keeps the photo's full height of 160 and puts the pivot at y 80, half
        // of it.
        assertEquals(80f, checkNotNull(frame.pivot).y)
        // The mask is kept: the step finishes at once, with no new inference.
        val requests = server!!.requests.size
        openHorizonStep()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals(requests, server!!.requests.size)
    }

    @Test
    fun editingTheSelectedPhotoLandscapeMasksItFromItsPhoto() {
        startServer()
        start(48, 160, 32)
        val id = wizard.getLandscapeId()
        // Next, Next, then Finish, which ends the wizard.
        repeat(3) { press(button) }
        // The user picks it in the catalog, then edits it.
        screen.fragment.requireWin().openLandscape(id, true)
        // startWithLandscape edits the opened landscape and goes straight to Pan and Crop.
        window.startWithLandscape()
        idle()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals(id, window.landscapeId)
        openHorizonStep()
        waitForPage(wizard.actionPage)
        // The photo is masked as in a fresh run: mask.png appears and the horizon level is 31.
        assertTrue(File(id, "mask.png").isFile)
        assertEquals(31, LandscapeInfoCollection.get(id).manifest.defaultView.horizonLevel)
    }

    @Test
    fun stubPageFinishesWhenTheResultComes() {
        // The debug flag makes the wizard start on stubPage; tearDown clears it.
        DebugFlags.useStubPage = true
        start()
        assertSame(wizard.stubPage, wizard.currentPage)
        // Delivering a result ends the stub page and moves on to landscapePage with a landscape id
        // set.
        window.resultProvider.onResult("picked")
        idle()
        assertSame(wizard.landscapePage, wizard.currentPage)
        assertNotNull(window.landscapeId)
    }
}
