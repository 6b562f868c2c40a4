package app.guide

import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

/** Tells users of older versions about the radar button; seen once shown. */
class RadarButtonGuide(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Radar"))
        getCard().setText(Localizer.translate("Tap the radar button to see rain and clouds around you"))
        getCard().setButtonText(Localizer.translate("OK"))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.markFeatureSeen("unlimitedRadar")
    }
}
