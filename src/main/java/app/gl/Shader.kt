package app.gl

import android.opengl.GLES20.*
import core.Logger

/**
 * A GLSL program, compiled and linked on first bind (on the GL thread). The vertex attributes get
 * locations 0, 1, 2 in the order VertexBuffer enables them; the sampler uTexture reads unit 0.
 */
class Shader(private val vertexSource: String, private val fragmentSource: String) {
    private var program = 0
    private val uniforms = mutableMapOf<String, Int>()

    fun bind() {
        if (program == 0) program = link()
        glUseProgram(program)
    }

    /** Sets count mat4s from matrix (column-major) on the bound program. */
    fun setUniformMatrix(name: String, matrix: FloatArray, count: Int) {
        val location = uniforms.getOrPut(name) { glGetUniformLocation(program, name) }
        glUniformMatrix4fv(location, count, false, matrix, 0)
    }

    private fun link(): Int {
        val p = glCreateProgram()
        glAttachShader(p, compile(GL_VERTEX_SHADER, vertexSource))
        glAttachShader(p, compile(GL_FRAGMENT_SHADER, fragmentSource))
        ATTRIBUTES.forEachIndexed { i, name -> glBindAttribLocation(p, i, name) }
        glLinkProgram(p)
        val status = IntArray(1)
        glGetProgramiv(p, GL_LINK_STATUS, status, 0)
        if (status[0] == 0) Logger.error("Shader link failed: " + glGetProgramInfoLog(p))
        glUseProgram(p)
        glUniform1i(glGetUniformLocation(p, "uTexture"), 0)
        return p
    }

    private fun compile(type: Int, source: String): Int {
        val s = glCreateShader(type)
        glShaderSource(s, source)
        glCompileShader(s)
        val status = IntArray(1)
        glGetShaderiv(s, GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) Logger.error("Shader compile failed: " + glGetShaderInfoLog(s))
        return s
    }

    companion object {
        private val ATTRIBUTES = listOf("aPositionUv", "aOverlay", "aColor")
    }
}
