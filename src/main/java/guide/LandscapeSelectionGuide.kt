package guide

import app.guide.PromoGuide
import app.host.HostContext
import i18n.Localizer
import rs.lib.mp.event.Signal
import yo.lib.mp.model.options.GeneralOptions

/**
 * Points the user to the landscapes. The button opens the preselected landscape, when one is
 * given and selected, or else the landscape catalog, and dispatches onSelected.
 */
class LandscapeSelectionGuide(host: GuideController) : PromoGuide(host) {
    private val selectedSignal = Signal<Any>()
    private var selectedLandscapeId: String? = null
    private var selected = false

    init {
        getCard().setTitle(Localizer.translate("Select a landscape"))
        getCard().setButtonText(Localizer.translate("Landscapes"))
    }

    fun setTitle(value: String) {
        getCard().setTitle(value)
    }

    fun setSelectedLandscapeId(value: String?) {
        selectedLandscapeId = value
    }

    fun setSelected(value: Boolean) {
        selected = value
        if (value) getCard().setButtonText(Localizer.translate("Open"))
    }

    fun onSelected(): Signal<Any> = selectedSignal

    override fun onAction() {
        GeneralOptions.wasLandscapeButtonTapped = true
        val win = host.requireWin() as HostContext
        val id = selectedLandscapeId
        if (selected && id != null) {
            win.openLandscape(id, false)
        } else {
            win.openLandscapeCatalog()
        }
        selectedSignal.dispatch(id)
    }
}
