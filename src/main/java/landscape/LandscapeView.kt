package landscape

import app.gl.Point

/**
 * How the landscape is projected on screen: its virtual size and pixel ratio, the view scale and
 * the ground perspective, where a point at a given depth (metres) lies below the horizon.
 */
open class LandscapeView {
    lateinit var landscape: Landscape
        internal set

    @JvmField
    val metrics = Metrics()

    var scale = 1f

    var isCreated = false
        private set

    private var pixelRatio = 1f
    private var virtualWidth = 0f
    private var virtualHeight = 0f

    fun create(virtualWidth: Float, virtualHeight: Float, pixelRatio: Float) {
        this.virtualWidth = virtualWidth
        this.virtualHeight = virtualHeight
        this.pixelRatio = pixelRatio
        isCreated = true
    }

    fun getPixelRatio(): Float = pixelRatio

    fun getVirtualWidth(): Float = virtualWidth

    fun getVirtualHeight(): Float = virtualHeight

    fun getRoot(): LandscapePart = landscape.root

    /**
     * The ground point at [depth] metres: 1 m at 1 m away spans pixelsPerMeter pixels, so the
     * ground at depth d lies eyeHeight * pixelsPerMeter / d below the horizon.
     */
    open fun getPointAt(depth: Float): Point {
        return Point(0f, metrics.horizonY + metrics.eyeHeight * metrics.pixelsPerMeter / depth)
    }

    class Metrics {
        @JvmField
        var pixelsPerMeter = Float.NaN

        @JvmField
        var horizonY = 0f

        @JvmField
        var eyeHeight = 1.6f
    }
}
