package chicken

import rs.lib.mp.gl.actor.Actor2d
import scripts.ActorScript

/**
 * A chicken's script: it pecks about where it stands; startFeeding makes it feed (pecking the
 * grain thrown to it) for FEED_TIME ms.
 */
class ChickenScript(val chicken: Actor2d) : ActorScript() {
    var isFeeding = false
        private set
    private var feedLeft = 0L

    fun startFeeding() {
        isFeeding = true
        feedLeft = FEED_TIME
    }

    override fun update(dt: Long) {
        if (!isFeeding)
            return
        feedLeft -= dt
        if (feedLeft <= 0)
            isFeeding = false
    }

    companion object {
        const val FEED_TIME = 10_000L
    }
}
