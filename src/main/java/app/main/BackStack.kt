package app.main

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The locations the user went through; onPop tells the new top after each pop (null at the root).
 */
class BackStack {
    open class BackStackItem

    class LocationBackStackItem(@JvmField val locationId: String?) : BackStackItem() {
        override fun equals(other: Any?): Boolean = other is LocationBackStackItem && other.locationId == locationId

        override fun hashCode(): Int = locationId?.hashCode() ?: 0
    }

    class BackStackEvent(@JvmField val item: BackStackItem?) : Event()

    @JvmField
    val onPop = Signal<Event>()
    private val items = ArrayList<BackStackItem>()

    fun isEmpty(): Boolean = items.isEmpty()

    fun peek(): BackStackItem? = items.lastOrNull()

    fun push(item: BackStackItem) {
        items.add(item)
    }

    /** Puts item in the top's place; nothing is popped. */
    fun replaceTop(item: BackStackItem) {
        items[items.size - 1] = item
    }

    fun pop() {
        if (items.isEmpty()) return
        items.removeAt(items.size - 1)
        onPop.dispatch(BackStackEvent(peek()))
    }

    /**
     * Pops one item; false when there is nothing to go back to.
     */
    fun goBack(): Boolean {
        if (items.isEmpty()) return false
        pop()
        return true
    }

    fun clear() {
        items.clear()
    }
}
