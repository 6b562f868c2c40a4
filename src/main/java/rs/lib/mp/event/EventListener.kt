/*
 * Receives a Signal's dispatched value, which may be null.
 */
package rs.lib.mp.event

interface EventListener<in T> {
    fun onEvent(value: T?)
}
