/*
 * Reads the "debug_mode" flag from the options file, off by default.
 */
package yo.lib.mp.model.options

object DebugOptions {
    @JvmStatic
    fun isDebugMode() = flag("debug_mode")
}
