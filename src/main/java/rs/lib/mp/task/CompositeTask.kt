package rs.lib.mp.task

import rs.lib.mp.event.Signal

/**
 * Runs child tasks side by side. A child added while the composite runs starts at once; children
 * added before start start with it. The composite finishes when no child is pending, after the
 * last child's own callbacks and listeners (which may add more children). A child error fails the
 * composite, unless the user may retry that child: then the failed child stays pending and
 * onChildError tells of it. The other children of a failed composite go on; when it is cancelled,
 * running children are cancelled.
 */
open class CompositeTask : Task() {
    private val children = ArrayList<Task>()
    private var started = false

    /** A child failed that the user may retry; the composite waits for it. */
    val onChildError = Signal<TaskEvent>()

    fun add(task: Task) {
        children.add(task)
        task.parent = this
        if (isRunning && !task.isRunning && !task.isFinished) task.start()
    }

    // Not in doInit: subclasses override doInit to add their children.
    override fun doStart() {
        started = true
        for (child in ArrayList(children)) {
            if (!isRunning) return
            if (!child.isRunning && !child.isFinished) child.start()
        }
        finishIfDone()
    }

    internal fun onChildFinish(child: Task) {
        if (!isRunning) return
        val e = child.error
        if (e != null && !child.canRetryAfterError) {
            errorFinish(e)
            return
        }
        if (e != null) onChildError.dispatch(TaskEvent(child))
        finishIfDone()
    }

    private fun finishIfDone() {
        if (!started || !isRunning) return
        if (children.any { !it.isFinished || (it.error != null && it.canRetryAfterError) }) return
        finish()
    }

    override fun doCancel() {
        for (child in ArrayList(children)) {
            if (child.isRunning) child.cancel()
        }
    }
}
