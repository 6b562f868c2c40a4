/*
 * Promo card that offers to open the landscape catalog for free. Its action opens the catalog
 * through the main fragment's window, cancelling finishes the guide only while it is running, and
 * closing records the offer as seen and logs it, but only if the card was actually shown.
 */
package app.guide

import app.analytics.Analytics
import app.main.MainFragment
import app.host.HostContext
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class OpenAnyLandscapeOffer(host: LandscapeOffers) : PromoGuide(host) {
    init {
        this.getCard().setTitle(Localizer.translate("Open any landscape for free"))
        this.getCard().setText(null)
        this.getCard().setButtonText(Localizer.translate("Select a landscape"))
        this.getCard().setImageResource(R.drawable.open_any_landscape)
    }

    override fun onAction() {
        val mainFragment = (host.requireWin() as HostContext).requireFragment() as MainFragment
        mainFragment.requireWin().openLandscapeCatalog()
    }

    override fun onCancel() {
        if (!isRunning) {
            return
        }
        finish()
    }

    /**
     * The seen flag set here is what keeps showStartGuide from offering this card again.
     */
    override fun onClose() {
        if (this.getCard().isShown()) {
            GeneralOptions.wasOpenAnyLandscapeSeen = true
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }
}
