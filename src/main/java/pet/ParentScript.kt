package pet

import rs.lib.mp.gl.actor.ActorScriptRunner
import scripts.ActorScript
import skeleton.SkeletonCreature

/** A pet's script that runs another script (its child) for it. */
open class ParentScript(pet: SkeletonCreature) : ActorScriptRunner(pet) {
    val child: ActorScript?
        get() = childScript
}
