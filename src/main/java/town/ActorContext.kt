package town

import armatures.ArmatureFactory

/** What the town scene gives its actors: the assets their bodies are built from. */
class ActorContext {
    private val assets = Assets()

    fun assets(): Assets = assets

    class Assets {
        private val factories = HashMap<String, ArmatureFactory>()

        /** The armature factory of a character's data (one per name). */
        fun armatureFactory(name: String): ArmatureFactory = factories.getOrPut(name) { ArmatureFactory(name) }
    }
}
