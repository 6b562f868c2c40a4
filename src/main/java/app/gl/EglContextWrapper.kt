/*
 * Checks through EGL14 whether the calling thread has no current EGL context.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextWrapper(private val native: EGLContext) {

    fun isNoContextCurrent(): Boolean {
        return EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
    }
}
