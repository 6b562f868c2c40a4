package app.dialog

import app.guide.LandscapeOffers
import app.guide.PromoGuide
import i18n.Localizer
import yo.lib.mp.model.YoModel

/** Announces the sale the remote config runs, with its discount. */
class SaleDialog(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Sale!"))
        getCard().setText(Localizer.format("Sale! {0}% off", "" + YoModel.licenseManager.discountPercent))
        getCard().setButtonText(Localizer.translate("OK"))
    }
}
