package app.guide

import android.content.Intent
import i18n.Localizer
import app.window.ImageImport
import yo.lib.mp.model.options.GeneralOptions

/**
 * Invites the user to make a landscape from a photo; the button starts the landscape editor
 * with a picked photo.
 * Once shown, the offer waits 2 sessions before it may come again.
 */
class PhotoLandscapeTask(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Landscape from your photo"))
        getCard().setText(Localizer.translate("Make a landscape from your own photo"))
        getCard().setButtonText(Localizer.translate("Try"))
    }

    /** The user picks a photo; the landscape editor then starts with it in the main screen's landscape window. */
    override fun onAction() {
        val fragment = (host as LandscapeOffers).mainFragment
        val resultController = fragment.resultController
        resultController.events.addOnce { e ->
            val uri = e.intent?.data
            if (e.success && uri != null) fragment.requireLandscapeWindow().startWithImage(ImageImport.ImageSource(uri))
        }
        resultController.startFor(fragment, Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.scheduleNextLaunchOffer("photoLandscape", 2)
    }
}
