package rs.lib.mp.task

import core.Clock
import rs.lib.mp.RsError

/**
 * Runs the task and ends as it ends, or fails with a "timeout" error when it has not finished
 * within timeoutMs. The task itself then goes on.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task) : Task() {
    override fun doStart() {
        task.onFinishSignal.add(::onTaskFinish)
        Clock.mainThread.postDelayed(timeoutMs) {
            if (isRunning) errorFinish(RsError("timeout", null, "TimeoutTask, timeoutMs=$timeoutMs, task=$task"))
        }
        if (task.isFinished) onTaskFinish(null) else if (!task.isRunning) task.start()
    }

    private fun onTaskFinish(e: TaskEvent?) {
        task.onFinishSignal.remove(::onTaskFinish)
        if (!isRunning) return
        val error = task.error
        when {
            task.isCancelled -> cancel()
            error != null -> errorFinish(error)
            else -> finish()
        }
    }

    override fun doCancel() {
        task.cancel()
    }
}
