package app.screen

import landscape.Landscape

/**
 * The view that shows the stage with the landscape opened in it.
 */
class StageView(private val width: Float, private val height: Float) {
    private var landscape: Landscape? = null

    fun getLandscape(): Landscape = checkNotNull(landscape)

    fun hasLandscape(): Boolean = landscape != null

    fun setLandscape(landscape: Landscape) {
        this.landscape = landscape
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height
}
