package rs.lib.mp.event

/**
 * A list of listeners called on dispatch, in the order they were added. Lambdas are added with
 * add/addOnce and removed with remove; listener objects with addListener/addOnce and
 * removeListener. Listeners are matched by equals, so a new `this::f` removes an earlier one.
 * Dispatch walks a copy of the list, and a once-listener is removed before it runs.
 */
open class Signal<T> {
    private class Entry<T>(val key: Any, val once: Boolean, val call: (T) -> Unit)

    private val entries = ArrayList<Entry<T>>()

    fun add(listener: (T) -> Unit) {
        entries.add(Entry(listener, false, listener))
    }

    fun remove(listener: (T) -> Unit) {
        removeKey(listener)
    }

    fun addOnce(listener: (T) -> Unit) {
        entries.add(Entry(listener, true, listener))
    }

    fun addOnce(listener: EventListener<T>) {
        entries.add(Entry(listener, true) { listener.onEvent(it) })
    }

    fun addListener(listener: EventListener<T>) {
        entries.add(Entry(listener, false) { listener.onEvent(it) })
    }

    fun removeListener(listener: EventListener<T>) {
        removeKey(listener)
    }

    fun removeAll() {
        entries.clear()
    }

    fun dispatch(value: T? = null) {
        for (entry in ArrayList(entries)) {
            // A once-listener already removed, by an earlier listener or a nested dispatch, is
            // skipped.
            if (entry.once && !entries.remove(entry)) continue
            @Suppress("UNCHECKED_CAST")
            entry.call(value as T)
        }
    }

    private fun removeKey(key: Any) {
        val i = entries.indexOfFirst { it.key == key }
        if (i != -1) entries.removeAt(i)
    }
}
