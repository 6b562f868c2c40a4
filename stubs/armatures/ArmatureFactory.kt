// Stand-in for the armature (bone animation) runtime's factory behind creatures.CreatureBody.
package armatures

/** Builds the armatures of one character's data, one per pose name. */
class ArmatureFactory(val name: String) {
    fun create(name: String): Armature = Armature(name)
}
