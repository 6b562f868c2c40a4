package rs.lib.mp.pixi

import android.opengl.Matrix
import app.gl.ShaderCache
import rs.lib.mp.event.Signal

/**
 * The engine's renderer state: the stage, the viewport size and projection, and the global
 * transform, clip and alpha that apply on top of each object's own.
 */
class MpPixiRenderer {
    val shaderCache = ShaderCache()
    var stage: Stage? = null
        set(value) {
            field = value
            value?.camera?.setSize(width.toFloat(), height.toFloat())
        }
    var width = 0
        private set
    var height = 0
        private set
    /** Column-major; maps pixels (y down) to clip space. */
    val projectionMatrix = FloatArray(16)
    /** a, b, tx, c, d, ty, applied after each object's world transform. */
    var globalTransform: FloatArray? = null
    var globalClipRect: Rectangle? = null
    var globalAlpha = 1f
    var isSeparateAlphaBlend = false
    var maxTextureSize = 2048
    private var lastTextureId = 0
    /** A fresh id on every read. */
    val nextTextureId: Int get() = ++lastTextureId
    val onAfterRender = Signal<Any?>()

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        Matrix.orthoM(projectionMatrix, 0, 0f, width.toFloat(), height.toFloat(), 0f, -1f, 1f)
        stage?.camera?.setSize(width.toFloat(), height.toFloat())
    }

    fun afterRender() {
        onAfterRender.dispatch(null)
    }
}
