package guide

import app.host.HostContext
import core.Logger

/**
 * Lets the user choose a landscape: opens the landscape catalog and ends.
 */
class ChooseGuide(host: GuideController) : Guide(host) {
    private var mode = 0

    fun setMode(value: Int) {
        mode = value
    }

    override fun launch() {
        Logger.debug("ChooseGuide.launch(), mode=$mode")
        (host.requireWin() as HostContext).openLandscapeCatalog()
        finish()
    }
}
