package creatures

import armatures.Armature
import armatures.ArmatureFactory

/** A creature's look: one armature per pose, made once by createArmature, and a skin. */
open class CreatureBody(
    val creature: Creature,
    protected val armatureFactory: ArmatureFactory,
) {
    private val armatures = HashMap<String, Armature>()
    var armature: Armature? = null
        private set
    var skinName = "default"
        private set

    open fun createArmature(name: String): Armature = armatureFactory.create(name)

    /** Shows the pose's armature, made on first use. */
    fun setPose(name: String) {
        armature = armatures.getOrPut(name) { createArmature(name) }
    }

    fun selectSkin(name: String) {
        skinName = name
    }

    fun isAnimating(): Boolean = armature != null

    /** Advances the pose's animation by t ms. */
    fun update(t: Long) {
        armature?.advanceTime(t)
    }
}
