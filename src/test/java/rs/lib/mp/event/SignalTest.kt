/*
 * Checks Signal's dispatch order, its once-listeners and removal during a dispatch, logging each
 * call to calls.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalTest {
    private val calls = ArrayList<String>()

    private fun onValue(value: Any?) {
        calls.add("f$value")
    }

    @Test
    fun onceListenerIsRemovedBeforeItRuns() {
        val signal = Signal<Any?>()
        // A once-listener that dispatches again is not called a second time.
        signal.addOnce { v -> calls.add("once$v"); signal.dispatch(2) }
        signal.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                calls.add("listener$value")
            }
        })
        // Dispatching 1 runs the first listener, whose nested dispatch of 2 reaches the second.
        // The outer dispatch then skips the second listener, and 3 reaches no one.
        signal.dispatch(1)
        signal.dispatch(3)
        assertEquals(listOf("once1", "listener2"), calls)
    }

    @Test
    fun dispatchWalksACopyAndRemoveMatchesByEquals() {
        val signal = Signal<Any?>()
        val late: (Any?) -> Unit = { calls.add("late$it") }
        signal.add { v ->
            calls.add("a$v")
            signal.add(late)
            // A new bound reference equals the one added below.
            signal.remove(this::onValue)
        }
        signal.add(this::onValue)
        // dispatch(1) still calls onValue although it was removed during that dispatch; late,
        // added at the same moment, is first called on 2.
        signal.dispatch(1)
        signal.dispatch(2)
        assertEquals(listOf("a1", "f1", "a2", "late2"), calls)
    }
}
