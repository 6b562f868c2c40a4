// Stand-in for the armature (bone animation) runtime behind creatures.CreatureBody.
package armatures

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A posed armature: a root display holding one display per slot. A slot the armature's data
 * doesn't list is made on first use, so every named part can be tinted or hidden.
 */
class Armature(val name: String) {
    val root = Container()
    private val slots = HashMap<String, Slot>()
    var time = 0L
        private set

    fun getSlot(name: String): Slot = slots.getOrPut(name) {
        val display = DisplayObject()
        display.name = name
        root.addChild(display)
        Slot(name, display)
    }

    /** Advances the pose's animation by t ms. */
    fun advanceTime(t: Long) {
        time += t
    }

    class Slot(val name: String, val displayObject: Any) {
        var isVisible: Boolean
            get() = (displayObject as DisplayObject).isVisible
            set(value) {
                (displayObject as DisplayObject).isVisible = value
            }
    }
}
