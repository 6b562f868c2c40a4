/*
 * Tests GlUtils.checkError against the GL error queue that GlRecorder feeds. It also tests
 * EglContextWrapper.isNoContextCurrent against the per-thread current context that
 * ThreadContextShadow keeps.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20.GL_INVALID_OPERATION
import android.opengl.GLES20.GL_INVALID_VALUE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class, ThreadContextShadow::class])
class GlUtilsTest {
    @Test
    fun checkErrorLogsOnePendingErrorWithItsCode() {
        GlRecorder.reset()
        // Two errors are queued; the test expects checkError to read and log only the first and to
        // leave GL_INVALID_VALUE pending.
        GlRecorder.errors.add(GL_INVALID_OPERATION)
        GlRecorder.errors.add(GL_INVALID_VALUE)

        GlUtils.checkError("draw")

        // 1282 is the GLES code of GL_INVALID_OPERATION. The line, logged under tag App, carries
        // the label, the code and its text.
        assertEquals(listOf("draw, glError 1282 \"invalid operation\""), ShadowLog.getLogsForTag("App").map { it.msg })
        assertEquals(listOf(GL_INVALID_VALUE), GlRecorder.errors.toList())
    }

    @Test
    fun noContextIsCurrentOnAThreadThatMadeNoneCurrent() {
        // EGLContext is built by reflection through its constructor that takes a long handle.
        val context = EGLContext::class.java.getDeclaredConstructor(Long::class.java).also { it.isAccessible = true }.newInstance(7L)
        val wrapper = EglContextWrapper(context)
        EGL14.eglMakeCurrent(null, null, null, context)
        var otherThread = false
        // The new thread never made a context current, so the shadow reports EGL_NO_CONTEXT there.
        thread { otherThread = wrapper.isNoContextCurrent() }.join()

        assertFalse(wrapper.isNoContextCurrent())
        assertTrue(otherThread)
    }
}
