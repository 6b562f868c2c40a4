package rs.lib.mp.pixi

import android.opengl.GLES20.*

/**
 * A GL texture. Its GL name and storage (width x height of internalFormat/type, no data) are made
 * on first use.
 *
 * @param id the renderer's id for the texture
 * @param filter the min and mag filter
 */
class Texture(
    val name: String,
    val id: Int,
    private var width: Int,
    private var height: Int,
    private val filter: Int,
    private val internalFormat: Int,
    private val type: Int,
) {
    /** True when row 0 is at the bottom, as in a texture rendered by GL. */
    var flipped = false
    private var glId = 0
    private var disposed = false

    fun getWidth(): Int = width

    fun getHeight(): Int = height

    fun getGlId(): Int {
        if (glId == 0 && !disposed) create()
        return glId
    }

    fun isReady(): Boolean = !disposed

    fun bind(unit: Int = 0) {
        glActiveTexture(GL_TEXTURE0 + unit)
        glBindTexture(GL_TEXTURE_2D, getGlId())
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
        if (glId != 0) {
            glBindTexture(GL_TEXTURE_2D, glId)
            allocate()
        }
    }

    fun dispose() {
        if (glId != 0) glDeleteTextures(1, intArrayOf(glId), 0)
        glId = 0
        disposed = true
    }

    private fun create() {
        val ids = IntArray(1)
        glGenTextures(1, ids, 0)
        glId = ids[0]
        glBindTexture(GL_TEXTURE_2D, glId)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        allocate()
    }

    private fun allocate() {
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, internalFormat, type, null)
    }
}
