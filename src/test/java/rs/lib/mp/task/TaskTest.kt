/*
 * Drives Task, CompositeTask, DelayTask and TimeoutTask on Robolectric's main looper, which runs
 * posted and delayed work only when the test idles it. Tasks are started, finished, failed or
 * cancelled directly, and log records listener calls in the order they fire.
 */
package rs.lib.mp.task

import android.os.Looper
import core.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import java.time.Duration

/**
 * The task lifecycle in the forms the callers use it (SkyMaskInferenceServerTask,
 * LocationOnboardingController, LandscapePart).
 */
@RunWith(RobolectricTestRunner::class)
class TaskTest {
    private val log = ArrayList<String>()
    /**
     * A getter, so each use fetches the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Runs until the test finishes it. */
    private class Pending : Task() {
        // Empty, so the task keeps running until the test finishes, fails or cancels it.
        override fun doStart() {
        }
    }

    @Test
    fun errorReachesErrorListenersThenFinishCallbackThenFinishListeners() {
        val composite = CompositeTask()
        val child = Pending()
        child.onErrorSignal.add { log.add("error") }
        child.setOnFinishCallbackFun { log.add("callback success=${child.isSuccess} error=${child.error?.id}") }
        child.onFinishSignal.add { log.add("finish") }
        composite.onFinishSignal.add { log.add("composite error=${composite.error?.id}") }
        composite.add(child)
        composite.start()
        assertTrue(child.isRunning)
        // Failing from another thread posts the finish to the main thread, so nothing runs until
        // the looper is idled.
        val worker = Thread { child.errorFinishThreadSafe(RsError("e1")) }
        worker.start()
        worker.join()
        assertTrue("posted to the main thread", log.isEmpty())
        looper.idle()
        // Order: error listeners, the finish callback, finish listeners, then the composite
        // finishing with the child's error.
        assertEquals(listOf("error", "callback success=false error=e1", "finish", "composite error=e1"), log)
    }

    @Test
    fun compositeWaitsForChildrenAddedByCallbacks() {
        val composite = CompositeTask()
        val upload = Pending()
        val poll = Pending()
        // upload's callback adds a 1 s DelayTask whose finish adds poll, so the composite keeps
        // running across both additions.
        upload.setOnFinishCallbackFun {
            val wait = DelayTask(1000)
            wait.onFinishSignal.addOnce { composite.add(poll) }
            composite.add(wait)
        }
        composite.add(upload)
        composite.start()
        upload.finish()
        assertTrue(composite.isRunning)
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(poll.isRunning && composite.isRunning)
        poll.finish()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun retryableChildErrorStaysWithTheChild() {
        val composite = CompositeTask()
        val download = Pending()
        // With retry allowed, the child's error leaves the composite running with no error.
        download.setUserCanRetryAfterError(true)
        composite.add(download)
        composite.start()
        download.errorFinish(RsError("downloadError"))
        assertTrue(composite.isRunning)
        assertNull(composite.error)
    }

    @Test
    fun cancelFinishesAsCancelled() {
        val task = Pending()
        task.onFinishSignal.add { log.add("cancelled=${task.isCancelled} success=${task.isSuccess}") }
        // start is only posted, so cancel runs first; the looper then finishes the task as
        // cancelled without running it.
        Clock.mainThread.post { task.start() }
        task.cancel()
        looper.idle()
        assertFalse("a task cancelled before start never runs", task.isRunning)
        assertEquals(listOf("cancelled=true success=false"), log)

        val composite = CompositeTask()
        val child = Pending()
        composite.add(child)
        composite.start()
        // Cancelling a running composite cancels its running child too.
        composite.cancel()
        assertTrue(child.isCancelled && composite.isCancelled)
    }

    @Test
    fun timeoutTaskFailsWhenTheTaskIsLate() {
        val slow = Pending()
        val timeout = TimeoutTask(500, slow)
        timeout.start()
        assertTrue(slow.isRunning)
        // After 500 ms the wrapper fails with the error id "timeout".
        looper.idleFor(Duration.ofMillis(500))
        assertEquals("timeout", timeout.error?.id)

        val quick = Pending()
        val inTime = TimeoutTask(500, quick)
        inTime.start()
        // Finishing before the deadline makes the wrapper succeed.
        quick.finish()
        assertTrue(inTime.isSuccess)
    }
}
