package creatures

import scripts.ActorScript

/** A script run on a creature; setBehavior installs and starts the behaviour that moves it. */
open class CreatureScript(val creature: Creature) : ActorScript() {
    fun setBehavior(behavior: WalkBehavior) {
        creature.behavior = behavior
        behavior.start()
    }
}
