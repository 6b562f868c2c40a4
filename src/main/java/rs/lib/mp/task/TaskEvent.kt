/*
 * Wraps a task for onFinishSignal, onErrorSignal and onChildError listeners.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(val task: Task) : Event()
