package scripts

/**
 * A behaviour run on an actor. start() makes it active and calls onActivate; update runs each
 * frame while it is active; finish() ends it and tells the listener; cancel() ends it silently.
 */
open class ActorScript {
    interface Listener {
        fun onFinish(s: ActorScript)
    }

    var isActive = false
        private set
    var isDisposed = false
        private set
    internal var listener: Listener? = null

    fun start() {
        if (isActive || isDisposed)
            return
        isActive = true
        onActivate()
    }

    open fun onActivate() {
    }

    open fun onDeactivate() {
    }

    /** Called after the script has finished on its own, before its listener. */
    open fun onFinished() {
    }

    /** One frame; dt is in ms. */
    open fun update(dt: Long) {
    }

    fun finish() {
        if (!isActive)
            return
        isActive = false
        onDeactivate()
        onFinished()
        val l = listener
        listener = null
        l?.onFinish(this)
    }

    fun cancel() {
        listener = null
        if (!isActive)
            return
        isActive = false
        onDeactivate()
    }

    fun dispose() {
        cancel()
        isDisposed = true
    }
}
