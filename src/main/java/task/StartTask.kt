package task

/**
 * A start-up step. It is also a () -> Unit, so a thread controller's post takes it.
 */
interface StartTask : () -> Unit {
    fun run()

    override fun invoke() = run()
}
