package app.landscape.edit

import android.net.Uri
import android.os.Looper
import f7.DebugFlags
import i7.HContainer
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
import pd.EditorWindow
import pd.ImageImport
import rs.lib.mp.event.Event
import ui.Button
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The editor wizard as its start runs it, on photos made here: a blue sky over green ground.
 */
@RunWith(RobolectricTestRunner::class)
class WizardControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var window: EditorWindow
    private val wizard get() = window.wizard
    private val button get() = (window.view.controller.bottomContainer.children.last() as HContainer).children[0] as Button
    private var server: SkyMaskServer? = null

    @After
    fun tearDown() {
        DebugFlags.useStubPage = false
        DebugFlags.skipHintPageOnBack = false
        server?.stop()
        YoModel.remoteConfig.override("ml_server_url", null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A JPEG of width x height whose top skyRows rows are sky. */
    private fun start(width: Int = 48, height: Int = 64, skyRows: Int = 32) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, if (y < skyRows) 0x3C78FA else 0x287828)
        val file = File(context.filesDir, "picked.jpg")
        ImageIO.write(image, "jpg", file)
        window = EditorWindow.startWithImage(context, ImageImport.ImageSource(Uri.fromFile(file)))
        idle()
    }

    private fun press(b: Button) {
        b.onAction.dispatch(Event())
        idle()
    }

    private fun text() = button.getLabel().getText()

    @Test
    fun imageHintPanAndCropFinish() {
        start()
        assertTrue(wizard.currentPage is ImageEditPage)
        val id = wizard.getLandscapeId()
        assertTrue(File(id, "photo.jpg").isFile)
        assertTrue(File(id, "landscape.ywlj").isFile)
        assertEquals(EditorWindow.Mode.EDIT_LANDSCAPE, window.mode)
        assertTrue(GeneralOptions.wasPhotoLandscapeMade)
        assertEquals("Next", text())
        press(button)
        assertSame(wizard.hintPage, wizard.currentPage)
        assertEquals("Next", text())
        press(button)
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals("Finish", text())
        press(button)
        assertEquals(id, window.landscapeId)
        assertEquals(EditorWindow.Mode.REGULAR, window.mode)
        assertFalse(wizard.isRunning2)
    }

    @Test
    fun backWalksTheStackDeletingTheTemporaryLandscapeOnce() {
        DebugFlags.skipHintPageOnBack = true
        start()
        val first = wizard.getLandscapeId()
        press(button)
        press(button)
        assertTrue(wizard.onBackAction())
        idle()
        // The hint page is skipped, and leaving it for the image page deletes the landscape.
        assertTrue(wizard.currentPage is ImageEditPage)
        assertFalse(File(first).exists())
        val second = wizard.getLandscapeId()
        assertNotEquals(first, second)
        assertTrue(window.onBackPressed())
        idle()
        assertTrue(File(second).exists())
        assertFalse(wizard.isRunning2)
        assertEquals(EditorWindow.Mode.REGULAR, window.mode)
        assertFalse(wizard.onBackAction())
    }

    @Test
    fun pushedPageReturnsToItsCaller() {
        start()
        press(button)
        press(button)
        val side = object : EditStep() {
            override fun onStart() {}
            override fun onStop() {}
        }
        wizard.pushAndShowPageLater(side)
        idle()
        assertEquals("Done", text())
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
        navigator.setPanning(true)
        assertFalse(wizard.messageLabel.isVisible)
        navigator.setTransforming(true)
        assertFalse(toolbar.isVisible)
        assertFalse(controller.panel.getHeader().isVisible)
        val manifest = LandscapeInfoCollection.get(wizard.getLandscapeId()).manifest
        manifest.defaultView.modifySealed { manifest.defaultView.horizonLevel = 7 }
        press(button)
        assertTrue(toolbar.children.isEmpty())
        val saved = File(wizard.getLandscapeId(), "landscape.ywlj").readText()
        assertTrue(saved, saved.contains("\"horizonLevel\":7"))
    }

    private fun openHorizonStep() {
        press(window.view.controller.panel.getToolbar().children.single() as Button)
    }

    private fun waitForPage(page: EditStep) {
        val end = System.currentTimeMillis() + 20000
        while (wizard.currentPage !== page) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    private fun startServer() {
        val s = SkyMaskServer(0)
        server = s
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
        assertTrue(window.skyCutout.isOpen)
        assertTrue(window.onBackPressed())
        idle()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertFalse(File(wizard.getLandscapeId(), "mask.png").exists())
    }

    @Test
    fun horizonStepSavesNewMaskDetectsHorizonAndFrames() {
        startServer()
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
        assertEquals(80f, checkNotNull(frame.pivot).y)
        // The mask is kept: the step finishes at once, with no new inference.
        val requests = server!!.requests.size
        openHorizonStep()
        assertSame(wizard.actionPage, wizard.currentPage)
        assertEquals(requests, server!!.requests.size)
    }

    @Test
    fun stubPageFinishesWhenTheResultComes() {
        DebugFlags.useStubPage = true
        start()
        assertSame(wizard.stubPage, wizard.currentPage)
        window.resultProvider.onResult("picked")
        idle()
        assertSame(wizard.landscapePage, wizard.currentPage)
        assertNotNull(window.landscapeId)
    }
}
