package animal

import app.model.LandscapeContext
import landscape.Landscape
import landscape.LandscapePart
import landscape.LandscapeView

/**
 * A landscape with animals and a pond; the pond's water part is woken when an animal swims.
 */
class AnimalScene(context: LandscapeContext, view: LandscapeView) : Landscape(context, view) {
    private val water = Water()

    init {
        root.addChild(water)
    }

    fun getWater(): Water = water

    class Water : LandscapePart("water") {
        var isActive = false
            private set

        fun activate() {
            setActive(true)
        }

        override fun onActiveChanged(value: Boolean) {
            isActive = value
        }
    }
}
