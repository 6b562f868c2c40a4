package app.dialog

import app.guide.LandscapeOffers
import app.guide.PromoGuide
import i18n.Localizer

/** Announces the Easter egg hunt. */
class EasterEggHuntDialog(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Easter egg hunt"))
        getCard().setText(Localizer.translate("Find the eggs hidden in the landscapes!"))
        getCard().setButtonText(Localizer.translate("OK"))
    }
}
