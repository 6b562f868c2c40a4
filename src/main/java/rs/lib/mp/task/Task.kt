package rs.lib.mp.task

import android.os.Looper
import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal

/**
 * A unit of work with one lifecycle: start() runs doInit, then doStart; by default doStart runs
 * doRun and finishes. An asynchronous task overrides doStart and calls finish() or errorFinish()
 * later on the main thread (errorFinishThreadSafe does it at once there and posts it there from other threads).
 *
 * Finishing, in this order: isRunning goes false and isFinished true, doFinish runs, then the
 * finish callback, then onFinishSignal, then the composite parent hears of it. errorFinish first
 * sets error and dispatches onErrorSignal. cancel() sets isCancelled, calls doCancel when running
 * and finishes; a task cancelled before start never starts. Only the first finish counts.
 */
open class Task {
    var name: String? = null
    val onFinishSignal = Signal<TaskEvent>()
    val onErrorSignal = Signal<TaskEvent>()

    var error: RsError? = null
        private set
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    /**
     * Finished, not cancelled, and no error.
     */
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    /**
     * Clock.now() when started.
     */
    var startMs = 0L
        private set

    internal var parent: CompositeTask? = null
    internal var canRetryAfterError = false
        private set
    private var onFinishCallback: ((TaskEvent) -> Unit)? = null

    fun hasName(): Boolean = name != null

    /**
     * A failed task that the user can retry does not fail its composite parent.
     */
    fun setUserCanRetryAfterError(value: Boolean) {
        canRetryAfterError = value
    }

    fun setOnFinishCallbackFun(callback: ((TaskEvent) -> Unit)?) {
        onFinishCallback = callback
    }

    fun start() {
        if (isCancelled) return
        check(!isRunning && !isFinished) { "Task already started, $this" }
        isRunning = true
        startMs = Clock.now()
        doInit()
        if (isRunning) doStart()
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
        doRun()
        finish()
    }

    protected open fun doRun() {
    }

    protected open fun doCancel() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    fun finish() {
        if (isFinished) return
        isRunning = false
        isFinished = true
        val e = TaskEvent(this)
        doFinish(e)
        onFinishCallback?.invoke(e)
        onFinishSignal.dispatch(e)
        parent?.onChildFinish(this)
    }

    fun errorFinish(e: RsError) {
        if (isFinished) return
        error = e
        onErrorSignal.dispatch(TaskEvent(this))
        finish()
    }

    fun errorFinishThreadSafe(e: RsError) {
        if (Looper.myLooper() === Looper.getMainLooper()) errorFinish(e) else Clock.mainThread.post { errorFinish(e) }
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        if (isRunning) doCancel()
        finish()
    }

    override fun toString(): String = if (name != null) super.toString() + ", name=" + name else super.toString()
}
