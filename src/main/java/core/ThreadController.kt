package core

import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on one looper's thread. Task callbacks and signals are delivered on the main one,
 * Clock.mainThread.
 */
class ThreadController(private val looper: Looper) {
    private val handler = Handler(looper)

    /**
     * Runs the block on this thread after the caller returns, even when called on this thread.
     */
    fun post(block: () -> Unit) {
        handler.post { block() }
    }

    fun postDelayed(delayMs: Long, block: () -> Unit) {
        handler.postDelayed({ block() }, delayMs)
    }

    fun assertThread() {
        check(Looper.myLooper() === looper) { "Wrong thread: " + Thread.currentThread().name }
    }
}
