/*
 * Robolectric shadow of GLES20 that writes each GL call the tests check as a text line in calls.
 * It hands out object ids from one rising counter and feeds glGetError from a queue. Tests call
 * reset before acting and read calls, or named, afterwards. Shader, program and framebuffer status
 * queries report success unconditionally, so compile, link and completeness checks pass without a
 * driver.
 */
package app.gl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the GL calls that tests look at, one line each, and hands out object ids.
 */
@Implements(GLES20.class)
public class GlRecorder {
    /**
     * One line per call in call order: a name, then the arguments tests compare. Some calls keep
     * only part of their arguments, such as stencilFunc and colorMask.
     */
    public static final List<String> calls = new ArrayList<>();
    /** Returned by glGetError, one per call. */
    public static final ArrayDeque<Integer> errors = new ArrayDeque<>();
    /** The shorts of the last vertex upload. */
    public static short[] vertexShorts;
    /**
     * Shared by buffers, textures, framebuffers, programs and shaders, so no two objects get the
     * same id. It starts at 1, so no object gets 0, which GL reserves for no object.
     */
    private static int nextId = 1;

    /**
     * Leaves nextId alone, so ids keep rising after a reset; tests read ids from the recorded gen
     * lines instead of expecting fixed values.
     */
    public static void reset() {
        calls.clear();
        errors.clear();
        vertexShorts = null;
    }

    /** The recorded lines that start with prefix. */
    public static List<String> named(String prefix) {
        // A prefix can include arguments as well as the call name, so one call to named can narrow
        // the lines to a single buffer target.
        List<String> result = new ArrayList<>();
        for (String c : calls) if (c.startsWith(prefix)) result.add(c);
        return result;
    }

    /**
     * Writes n ids into ids from offset on and records one line per id. For example, with n = 2
     * and the counter at 5, it writes 5 and 6 and records genBuffer 5 and genBuffer 6.
     */
    private static void gen(String what, int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = nextId++;
            calls.add(what + " " + ids[offset + i]);
        }
    }

    @Implementation protected static void glGenBuffers(int n, int[] ids, int offset) { gen("genBuffer", n, ids, offset); }
    @Implementation protected static void glGenTextures(int n, int[] ids, int offset) { gen("genTexture", n, ids, offset); }
    @Implementation protected static void glGenFramebuffers(int n, int[] ids, int offset) { gen("genFramebuffer", n, ids, offset); }
    @Implementation protected static int glCreateProgram() { return nextId++; }
    @Implementation protected static int glCreateShader(int type) { return nextId++; }
    /**
     * Reporting 1, GL's true, for every queried parameter makes compile and link status read as
     * success.
     */
    @Implementation protected static void glGetShaderiv(int s, int name, int[] params, int offset) { params[offset] = 1; }
    @Implementation protected static void glGetProgramiv(int p, int name, int[] params, int offset) { params[offset] = 1; }
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }
    /**
     * Only the id at offset is recorded, even when n is larger.
     */
    @Implementation protected static void glDeleteTextures(int n, int[] ids, int offset) { calls.add("deleteTexture " + ids[offset]); }
    @Implementation protected static void glBindBuffer(int target, int id) { calls.add("bindBuffer " + target + " " + id); }
    @Implementation protected static void glUseProgram(int p) { calls.add("useProgram " + p); }
    @Implementation protected static void glEnable(int cap) { calls.add("enable " + cap); }
    @Implementation protected static void glDisable(int cap) { calls.add("disable " + cap); }
    @Implementation protected static void glBlendFunc(int s, int d) { calls.add("blendFunc " + s + " " + d); }
    @Implementation protected static void glScissor(int x, int y, int w, int h) { calls.add("scissor " + x + " " + y + " " + w + " " + h); }
    @Implementation protected static void glStencilFunc(int f, int ref, int mask) { calls.add("stencilFunc " + f); }
    /**
     * Only the red and alpha flags go into the line.
     */
    @Implementation protected static void glColorMask(boolean r, boolean g, boolean b, boolean a) { calls.add("colorMask " + r + " " + a); }
    @Implementation protected static void glDrawArrays(int mode, int first, int count) { calls.add("drawArrays " + mode + " " + count); }
    @Implementation protected static void glDrawElements(int mode, int count, int type, int offset) { calls.add("drawElements " + mode + " " + count); }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        calls.add("attrib " + index + " " + size + " " + type + " " + stride + " " + offset);
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        calls.add("bufferData " + target + " " + size);
        // The whole backing array of a short vertex upload is cloned, so later writes by the
        // caller cannot change what the test reads. Other targets or buffer types get only the
        // line.
        if (target == GLES20.GL_ARRAY_BUFFER && data instanceof ShortBuffer) vertexShorts = ((ShortBuffer) data).array().clone();
    }

    @Implementation
    protected static int glGetError() {
        // Each call takes one queued error. An empty queue reads as GL_NO_ERROR, so code that
        // reads until no error is left stops.
        Integer e = errors.poll();
        return e == null ? GLES20.GL_NO_ERROR : e;
    }
}
