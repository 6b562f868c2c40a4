package app.guide

import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

/** Tells users of older versions that photo landscapes can have water; seen once shown. */
class WaterOnPhotoGuide(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Water on photo"))
        getCard().setText(Localizer.translate("Add water to your photo landscape"))
        getCard().setButtonText(Localizer.translate("OK"))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.markFeatureSeen("waterOnPhoto")
    }
}
