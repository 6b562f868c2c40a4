package app.landscape.edit

import yo.lib.mp.model.YoModel

/**
 * The landscape step of the debug flow, which has no picture: the wizard works on the selected
 * landscape.
 */
class LandscapePage : EditStep() {
    override fun onStart() {
        val id = checkNotNull(YoModel.landscapeManager.resolveSelectedLandscapeId())
        host.setInitialLandscapeId(id)
        host.window.selectLandscape(id, false)
    }

    override fun onStop() {
    }
}
