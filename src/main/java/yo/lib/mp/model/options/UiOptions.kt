/*
 * Panel visibility flags in the options file, keyed by the panel key plus "_visible".
 */
package yo.lib.mp.model.options

object UiOptions {
    object Hud {
        /** The weather inspector panel. */
        @JvmField
        val inspector = Panel("hud_inspector")
    }

    class Panel(private val key: String) {
        /**
         * Panels count as visible until hidden.
         */
        var isVisible: Boolean
            get() = flag(key + "_visible", true)
            set(value) = setFlag(key + "_visible", value)
    }
}
