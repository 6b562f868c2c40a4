package app.model

import android.content.pm.PackageManager
import core.AppContext
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

/**
 * Per-landscape services: the renderer and the stage it draws, the app context, the owner that
 * made the landscape, the device, and the colour transforms applied to display objects by tag.
 */
open class LandscapeContext @JvmOverloads constructor(
    private val renderer: MpPixiRenderer,
    private val stage: Stage,
    @JvmField val appContext: AppContext,
    private val owner: Any? = null,
) {
    @JvmField
    val device = Device()

    private val colorTransforms = HashMap<String, (FloatArray, Float) -> Unit>()

    fun getRenderer(): MpPixiRenderer = renderer

    fun getStage(): Stage = stage

    fun getOwner(): Any? = owner

    /** The asset owner that skeleton bodies read their atlas and files through. */
    fun getAtlas(): Any? = owner

    /** What skeletons are made with: the renderer that draws them. */
    fun getSkeletonData(): MpPixiRenderer = renderer

    /**
     * Sets how objects tagged [tag] are coloured: [transform] fills a colour transform for a
     * depth value.
     */
    fun setColorTransform(tag: String, transform: (cs: FloatArray, value: Float) -> Unit) {
        colorTransforms[tag] = transform
    }

    fun applyColorTransform(cs: FloatArray, value: Float, tag: String) {
        colorTransforms[tag]?.invoke(cs, value)
    }

    class Device {
        fun isTouch(): Boolean {
            return AppContext.get().packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }
    }
}
