package guide

import core.Clock
import rs.lib.mp.event.Signal

/**
 * One prompt on the main screen. start() launches it, at once when instant, else on the main
 * thread after the caller returns; finish() ends it and dispatches onFinished with the guide.
 * A guide finished by its controller to make room for another counts as cancelled.
 */
abstract class Guide(val host: GuideController) {
    val onFinished = Signal<Guide>()
    var instant = false
    var isImportant = false
    var isRunning = false
        private set
    var finished = false
        private set
    var cancelled = false
        private set

    /** Set when the guide was opened from a tapped notification. */
    @JvmField
    var fromNotification = false

    val info: String
        get() = "${javaClass.simpleName}: running=$isRunning, instant=$instant, important=$isImportant, fromNotification=$fromNotification"

    fun start() {
        if (isRunning || finished) return
        isRunning = true
        if (instant) {
            doStart()
            return
        }
        Clock.mainThread.post { if (isRunning) doStart() }
    }

    protected open fun doStart() {
        launch()
    }

    protected abstract fun launch()

    fun finish() {
        if (!isRunning) return
        isRunning = false
        finished = true
        doFinish()
        onFinished.dispatch(this)
    }

    fun cancel() {
        if (!isRunning) return
        cancelled = true
        finish()
    }

    protected open fun doFinish() {
    }

    open fun dispose() {
    }
}
