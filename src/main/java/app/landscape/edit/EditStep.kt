/*
 * Defines the start and stop lifecycle shared by edit steps. start and stop throw Error when
 * called in the wrong state, and subclasses supply onStart and onStop. finish stops the step and
 * then notifies doneSignal listeners.
 */
package app.landscape.edit

import rs.lib.mp.event.Signal

abstract class EditStep {
    lateinit var host: WizardController
    private var running = false
    private val stopSignal = Signal<Any?>()
    private val finishSignal = Signal<Any?>()
    var isPauseAllowed = true
    var isPanAllowed = true;
    var isTransformAllowed = true
    var isNextButtonVisible = true

    fun isRunning(): Boolean {
        return running
    }

    protected abstract fun onStart()
    protected abstract fun onStop()

    fun start() {
        if (running) {
            throw Error("Already running")
        }
        running = true
        onStart()
    }

    fun stop() {
        if (!running) {
            throw Error("Not running")
        }
        // onStop runs while isRunning() is still true, and stopSignal fires only after the flag is
        // cleared.
        onStop()
        running = false
        stopSignal.dispatch(null)
    }

    fun finish() {
        stop()
        finishSignal.dispatch(null)
    }

    val doneSignal: Signal<Any?> get() {
        return finishSignal
    }

    fun attach(host: WizardController) {
        this.host = host
    }


}
