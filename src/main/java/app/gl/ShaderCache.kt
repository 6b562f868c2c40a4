package app.gl

import core.AppContext
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * One shader per asset path and key set. The asset holds both stages: it is built once with
 * VERTEX and once with FRAGMENT defined, each key becoming a #define.
 */
class ShaderCache {
    private val shaders = mutableMapOf<String, Shader>()

    fun getShader(renderer: MpPixiRenderer, path: String, keys: Set<String>): Shader {
        val defines = keys.sorted().joinToString("") { "#define $it\n" }
        return shaders.getOrPut(path + "\n" + defines) {
            val source = AppContext.get().assets.open(path).use { it.readBytes().decodeToString() }
            Shader("#define VERTEX\n$defines$source", "#define FRAGMENT\n$defines$source")
        }
    }
}
