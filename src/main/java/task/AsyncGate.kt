package task

/**
 * Something that becomes ready once; onReady runs the step now if it is ready, else when it
 * becomes ready.
 */
interface AsyncGate {
    fun isReady(): Boolean

    fun onReady(task: StartTask)
}
