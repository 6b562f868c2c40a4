package rs.lib.mp.gl.actor

import scripts.ActorScript
import skeleton.SkeletonCreature

/**
 * Runs one child script at a time on an actor: runScript silently cancels the current child,
 * starts the new one at once, forwards each update to it and calls the listener when it ends.
 */
open class ActorScriptRunner(val actor: SkeletonCreature) : ActorScript() {
    var childScript: ActorScript? = null
        private set

    fun runScript(script: ActorScript, listener: ActorScript.Listener?) {
        childScript?.cancel()
        childScript = script
        script.listener = listener
        script.start()
    }

    override fun update(dt: Long) {
        val child = childScript ?: return
        if (child.isActive)
            child.update(dt)
    }

    override fun onDeactivate() {
        childScript?.cancel()
    }
}
