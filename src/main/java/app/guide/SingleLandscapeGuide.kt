/*
 * Offers one new landscape as a card showing the landscape's translated name and an Open action
 * that opens it in the host. When a card that is still new is dismissed, the current id is marked
 * as a seen feature and "new_landscape_offered" is logged with it. The guide finishes once the
 * card hides after a dismissal.
 */
package app.guide

import app.analytics.Analytics
import i18n.Localizer
import app.host.HostContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class SingleLandscapeGuide(host: LandscapeOffers, private val landscapeId: String, imageResource: Int) :
    CardGuide(host) {

    /**
     * Starts as landscapeId. setFeatureId replaces it only for seen-marking and analytics;
     * showLandscape still opens landscapeId.
     */
    private var currentLandscapeId: String

    init {
        currentLandscapeId = landscapeId
        card().setImageResource(imageResource)
        // The cast throws if the id is unknown, and the manifest name must be non-null.
        val landscapeInfo: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        card().setTitle(Localizer.translate(checkNotNull(landscapeInfo.manifest.name)))
        card().setDescription(Localizer.translate("New landscape"))
        card().setActionText(Localizer.translate("Open"))
    }

    override fun onDismissed() {
        val card = card()
        if (card.isNew()) {
            GeneralOptions.markFeatureSeen(currentLandscapeId)
            val args: MutableMap<String?, String?> = HashMap()
            args.put("featureId", currentLandscapeId)
            Analytics.logEvent("new_landscape_offered", args)
        }
    }

    override fun onHide() {
        if (dismissed) {
            finish()
        }
    }

    override fun showLandscape() {
        val c = host.win as HostContext
        c.openLandscape(landscapeId, false)
    }

    fun setFeatureId(value: String) {
        currentLandscapeId = value
    }
}
