package app.guide

import i18n.Localizer
import yo.lib.mp.model.options.GeneralOptions

/** Tells users of the RuStore build that the subscription is offered there; once shown. */
class RuSubscriptionGuide(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Subscription"))
        getCard().setText(Localizer.translate("The subscription is now available in RuStore"))
        getCard().setButtonText(Localizer.translate("OK"))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.isRuSubscriptionOffered = true
    }
}
