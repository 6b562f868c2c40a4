package rs.lib.mp.task

import core.Clock

/**
 * Finishes after delayMs on the main thread.
 */
class DelayTask(private val delayMs: Long) : Task() {
    override fun doStart() {
        Clock.mainThread.postDelayed(delayMs) {
            if (isRunning) finish()
        }
    }
}
