package spinebody

import rs.lib.mp.spine.SpineObject

/**
 * Loads a skeleton body from an asset folder and shows it as a SpineObject. owner is the asset
 * owner (atlas) the files are read through.
 */
class SpineBodyController(val owner: Any?, private val spine: SpineObject) {
    private var folder = ""
    private var skeletonName = ""
    private var fileNames = arrayOf<String>()
    private var animationName: String? = null

    val display: SpineObject
        get() = spine

    fun getView(): SpineObject = spine

    fun getSkeleton(): SpineObject = spine

    fun setFolder(value: String) {
        folder = value
    }

    fun setSkeletonName(value: String) {
        skeletonName = value
    }

    fun setFileNames(value: Array<String>) {
        fileNames = value
    }

    fun setAnimationName(value: String) {
        animationName = value
    }

    /** Loads the first skeleton file of the folder and loops the animation, if one is named. */
    fun load() {
        val file = fileNames.firstOrNull() ?: "$skeletonName.skel"
        spine.setSkeleton(if (folder.isEmpty()) file else "$folder/$file")
        animationName?.let { spine.setAnimation(0, it, true, false) }
    }
}
