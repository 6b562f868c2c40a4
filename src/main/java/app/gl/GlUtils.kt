/*
 * Logs the pending OpenGL error with a caller label and hands out the vertex component type
 * constants that VertexBuffer chooses between by element size.
 */
package app.gl

import android.opengl.GLES20
import android.opengl.GLU

import core.Logger

object GlUtils {
    private const val TYPE_FLOAT = GLES20.GL_FLOAT
    // GL_HALF_FLOAT_OES
    private const val TYPE_HALF_FLOAT = 36193
    private const val TYPE_UNSIGNED_BYTE = GLES20.GL_UNSIGNED_BYTE

    @JvmStatic
    fun checkError(text: String) {
        // glGetError returns one error per call, so each check reports at most one, and calling it
        // clears that error.
        var glError = GLES20.glGetError()
        if (glError != GLES20.GL_NO_ERROR) {
            Logger.error("$text, glError ${errorString(glError)}")
        }
    }

    private fun errorString(number: Int): String {
        var result = ""+number
        // The GLU text is added in quotes only when non-empty; otherwise just the number is
        // logged.
        var glErrText: String? = GLU.gluErrorString(number)
        if (glErrText != null && "" != glErrText) {
            result = "$result \"$glErrText\""
        }
        return result
    }

    fun getTypeFloat(): Int {
        return TYPE_FLOAT
    }

    fun getTypeHalfFloat(): Int {
        return TYPE_HALF_FLOAT
    }

    fun getTypeUnsignedByte(): Int {
        return TYPE_UNSIGNED_BYTE
    }

}
