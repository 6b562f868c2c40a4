package scripts

/** Does nothing for durationMs of updates, then finishes. */
class IdleScript(private val durationMs: Long) : ActorScript() {
    private var elapsed = 0L

    override fun onActivate() {
        elapsed = 0L
    }

    override fun update(dt: Long) {
        elapsed += dt
        if (elapsed >= durationMs)
            finish()
    }
}
