package park

import landscape.Landscape
import landscape.LandscapePart
import rs.lib.mp.pixi.Container

/**
 * The park landscape's root part. Its scene part is the world the park's actors live in.
 */
class ParkScene : Landscape.Root() {
    val scene = Scene()

    init {
        addChild(scene)
    }

    class Scene : LandscapePart("world") {
        /**
         * The "world" display container once attached, the root container before.
         */
        fun getWorldView(): Container = getContainer()
    }
}
