package app.guide

import android.content.Intent
import android.net.Uri
import app.host.HostContext
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/** Invites the user to publish landscapes; the button opens the page the remote config names. */
class SberPublishGuide(host: LandscapeOffers) : PromoGuide(host) {
    init {
        getCard().setTitle(Localizer.translate("Publish your landscape"))
        getCard().setText(Localizer.translate("Share your photo landscapes with everyone"))
        getCard().setButtonText(Localizer.translate("Open"))
    }

    override fun onAction() {
        val url = YoModel.remoteConfig.getString("sber_publish_url") ?: return
        (host.requireWin() as HostContext).requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onClose() {
        if (getCard().isShown()) GeneralOptions.markFeatureSeen("sberPublish")
    }
}
