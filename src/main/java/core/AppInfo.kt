package core

object AppInfo {
    /**
     * Set when the app cannot run on this device; BaseActivity then shows it in a dialog.
     */
    @JvmStatic
    var startupError: String? = null
}
