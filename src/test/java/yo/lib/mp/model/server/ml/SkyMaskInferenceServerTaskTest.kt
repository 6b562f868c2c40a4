/*
 * Runs SkyMaskInferenceServerTask against a local SkyMaskServer on a loopback port chosen by the
 * system. The remote config's ml_server_url points at that server and gets its previous value back
 * afterwards. Tests cover an immediate mask followed by a separate done request, a queued job that
 * waits the reported processing time before polling, a failed status, giving up after too many
 * waiting replies, and resuming from task and file ids without an upload. runUntil pumps the
 * Robolectric main looper in 50 ms steps while real network threads run, and it fails after 15
 * seconds with the request log.
 */
package yo.lib.mp.model.server.ml

import android.os.Looper
import mlserver.SkyMaskServer
import net.NetworkTaskFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** The sky-mask task against the stand-in ML server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class SkyMaskInferenceServerTaskTest {
    private lateinit var server: SkyMaskServer
    private var shippedUrl: String? = null

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back through server.port.
        server = SkyMaskServer(0)
        // The current value is saved so stopServer can put it back; the override sends the task's
        // requests to this server.
        shippedUrl = YoModel.remoteConfig.getString("ml_server_url")
        YoModel.remoteConfig.override("ml_server_url", "http://127.0.0.1:" + server.port)
    }

    @After
    fun stopServer() {
        server.stop()
        YoModel.remoteConfig.override("ml_server_url", shippedUrl)
    }

    /** A 40x30 photo: blue sky over the top 15 rows, green ground below. */
    private fun photo(): ByteArray {
        val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        // Rows 0 to 14 are blue and rows 15 to 29 green, so the checked pixels at rows 5 and 25
        // lie well away from the JPEG-blurred border.
        for (x in 0 until 40) for (y in 0 until 30) image.setRGB(x, y, if (y < 15) 0x64A0F0 else 0x288C28)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out, requests: " + server.requests }
            // Both clocks must move: idleFor runs posted main-thread work, and the sleep gives the
            // HTTP threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun run(task: Task) {
        task.start()
        runUntil { task.isFinished }
    }

    /**
     * Only status and mask polls are GETs; uploads and done requests are POSTs.
     */
    private fun polls() = server.requests.count { it.startsWith("GET") }

    private fun assertSkyMask(png: ByteArray?) {
        val mask = ImageIO.read(ByteArrayInputStream(png))
        assertEquals(40, mask.width)
        assertEquals(30, mask.height)
        // Pixel (20, 5) must be sky and (20, 25) ground, which read 255 and 0 in the grey mask's
        // single band.
        assertEquals(255, mask.raster.getSample(20, 5, 0))
        assertEquals(0, mask.raster.getSample(20, 25, 0))
    }

    @Test
    fun uploadReturnsTheMaskAtOnceThenReleasesTheJob() {
        val task = SkyMaskInferenceServerTask(photo())
        run(task)

        assertTrue(task.isSuccess)
        assertSkyMask(task.maskByteArray)
        assertEquals("POST /q_sky_mask?cid=" + YoServer.clientId, server.requests[0])
        // The done request goes out on its own after the task finished.
        runUntil { server.requests.size == 2 }
        assertEquals("POST /q_sky_mask/t1/f1/done?cid=" + YoServer.clientId, server.requests[1])
    }

    @Test
    fun queuedJobWaitsTheProcessingTimeThenPollsForTheMask() {
        server.queuedPolls = 1
        server.processingTimeMs = 3000
        val task = SkyMaskInferenceServerTask(photo())
        task.start()
        runUntil { task.inferenceTaskStatus != null }
        // 2900 ms of looper time stays 100 ms short of the reported 3000 ms, and the real sleep
        // gives any early poll time to reach the server before polls() is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        Thread.sleep(300)
        assertEquals(0, polls())

        runUntil { task.isFinished }
        assertTrue(task.isSuccess)
        assertSkyMask(task.maskByteArray)
        // One status reply and then the mask make two GETs, matching queuedPolls = 1.
        assertEquals(2, polls())
    }

    @Test
    fun failedStatusEndsWithInferenceErrorAndTheServersCode() {
        // Bytes that are not an image get a failed status with errorCode bad_image, which becomes
        // the error message.
        val task = SkyMaskInferenceServerTask("not a photo".toByteArray())
        run(task)

        assertEquals(SkyMaskInferenceServerTask.ID_INFERENCE_ERROR, task.error?.id)
        assertEquals("bad_image", task.error?.message)
        assertNull(task.maskByteArray)
    }

    @Test
    fun moreThanFiveWaitingRepliesEndWithMaskDownloadError() {
        server.queuedPolls = 100
        server.processingTimeMs = 10
        val task = SkyMaskInferenceServerTask(photo())
        run(task)

        assertEquals(SkyMaskInferenceServerTask.ID_MASK_DOWNLOAD_ERROR, task.error?.id)
        // Six polls are made: the five waiting replies allowed, plus the one that goes past the
        // limit.
        assertEquals(6, polls())
    }

    @Test
    fun resumingFromIdsPollsWithoutUploading() {
        server.queuedPolls = 1
        // The upload is made by hand so that its ids can be taken from the response headers.
        val upload = NetworkTaskFactory.createUploadTask(YoServer.mlBaseUrl + "/q_sky_mask?cid=c")
        upload.getRequestParams()["file"] = net.MultipartFormUploadTask.FilePart("photo.jpg", "image/jpeg", photo())
        run(upload)
        val headers = upload.getResponseHeaders()!!
        server.requests.clear()
        server.processingTimeMs = 10

        // The two header keys are written in different cases, so this relies on header lookups
        // that ignore case.
        val task = SkyMaskInferenceServerTask(InferenceTaskParams(headers["x-task-id"]!!, headers["X-File-ID"]!!))
        run(task)

        assertTrue(task.isSuccess)
        assertSkyMask(task.maskByteArray)
        // One status reply, then the mask; no upload, and without upload ids no done request.
        Thread.sleep(200)
        // t1/f1 are the ids of the manual upload, the server's first job in this test.
        assertEquals(listOf("GET /q_sky_mask/t1/f1", "GET /q_sky_mask/t1/f1"), server.requests)
    }
}
