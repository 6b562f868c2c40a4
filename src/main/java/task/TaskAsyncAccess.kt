package task

import rs.lib.mp.task.Task

/**
 * A gate that opens when its task finishes.
 */
class TaskAsyncAccess(private val task: Task) : AsyncGate {
    fun getTask(): Task = task

    override fun isReady(): Boolean = task.isFinished

    override fun onReady(task: StartTask) {
        if (isReady()) {
            task.run()
            return
        }
        this.task.onFinishSignal.addOnce { task.run() }
    }
}
