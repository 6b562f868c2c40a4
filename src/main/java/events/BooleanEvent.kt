/*
 * An open Signal subclass that adds no members of its own.
 */
package events

import rs.lib.mp.event.Signal

open class BooleanEvent<T> : Signal<T>()
