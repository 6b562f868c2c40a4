package yo.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.Signal

/**
 * Turns the activity's start events into onStartSignal, once the activity is active.
 */
class YoActivityCallbackListener(private val lifecycle: Lifecycle) : LifecycleEventObserver {
    private val onStartSignal = Signal<Any?>()
    private var active = false

    fun getOnStartSignal(): Signal<Any?> = onStartSignal

    /**
     * An activity that becomes active while already started gets its start signal at once.
     */
    fun setActive(value: Boolean) {
        active = value
        if (active && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            onStartSignal.dispatch(null)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (active && event == Lifecycle.Event.ON_START) {
            onStartSignal.dispatch(null)
        }
    }
}
