// Stand-in for the native GL buffer upload helper (its native library can't be had): uploads through GLES20.glBufferData on a wrapped array.
package rs.lib.android

import android.opengl.GLES20
import java.nio.FloatBuffer
import java.nio.ShortBuffer

object RsAndroidNative {
    /** size is in bytes. */
    @JvmStatic
    fun glBufferDataS(target: Int, size: Long, data: ShortArray, usage: Int) {
        GLES20.glBufferData(target, size.toInt(), ShortBuffer.wrap(data), usage)
    }

    @JvmStatic
    fun glBufferDataF(target: Int, size: Long, data: FloatArray, usage: Int) {
        GLES20.glBufferData(target, size.toInt(), FloatBuffer.wrap(data), usage)
    }
}
