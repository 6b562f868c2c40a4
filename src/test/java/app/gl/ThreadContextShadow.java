/*
 * Shadow of EGL14 that stores the context passed to eglMakeCurrent in a ThreadLocal and returns
 * true. eglGetCurrentContext reads that context back.
 */
package app.gl;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the current EGL context per thread, as EGL does.
 */
@Implements(EGL14.class)
public class ThreadContextShadow {
    private static final ThreadLocal<EGLContext> current = new ThreadLocal<>();

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(context);
        return true;
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        EGLContext context = current.get();
        // A thread that never made a context current, or made null current, sees EGL_NO_CONTEXT.
        return context == null ? EGL14.EGL_NO_CONTEXT : context;
    }
}
