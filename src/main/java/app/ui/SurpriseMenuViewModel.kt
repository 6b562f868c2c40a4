/*
 * Builds the Surprises submenu for the landscape of the selected location. The owning
 * MenuViewModel calls loadItems on each rebuild; it clears the list and appends any surprises
 * defined in the landscape manifest, then a fixed Football entry. Fiesta and Amelie entries follow
 * when flags on the owner allow them, and advertising entries come last, only for qualifying free
 * users.
 */
package app.ui

import features.AppFeatures
import viewmodel.BaseViewModel
import core.AppConfig
import i18n.Localizer
import java.util.Locale
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SurpriseMenuViewModel(private val menuViewModel: MenuViewModel): BaseViewModel() {
    private val _items = ArrayList<ListItem>()
    val items: List<ListItem>
        get() = _items

    fun loadItems() {
        val items = _items
        items.clear()

        val model = YoModel

        // Throws when no location is selected or its landscape has no info entry; the list has
        // already been cleared, so it stays empty.
        val locationId = model.locationManager.selectedId ?: throw IllegalStateException("Required value was null.")
        val landscapeId = model.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: throw IllegalStateException("Landscape info not found for $landscapeId")

        if (landscapeInfo.hasManifest) {
            val surprises = landscapeInfo.manifest.surpriseMenuUi?.children
            if (surprises != null) {
                // Manifest entries come first, in manifest order, each with a translated label and
                // its emoji as subtitle.
                for (menuItem in surprises) {
                    val listItem = ListItem(menuItem.id, null,  Localizer.translate(menuItem.label))
                    listItem.subtitle = menuItem.emoji
                    items.add(listItem)
                }
            }
        }

        val footballItem = ListItem("football", null, Localizer.translate("Football"))
        footballItem.subtitle = "\u26BD"
        items += footballItem
        if (menuViewModel.isFiestaEnabled) {
            val fiestaItem = ListItem("fiesta", null, Localizer.translate("Fiesta"))
            fiestaItem.subtitle = "\uD83C\uDF88"
            items += fiestaItem
        }
        if (menuViewModel.isAmelieEnabled) {
            val amelieItem = ListItem("amelie", null, Localizer.translate("Amelie"))
            amelieItem.subtitle = "\u2601"
            items += amelieItem
        }

        // Each guard below returns early, so ad entries appear only in the full UI, for free
        // non-trial users with ads available, outside one particular store, and outside store-shot
        // and video-capture modes.
        if (!AppFeatures.isFullUi()) return
        val licenseManager = YoModel.licenseManager
        if (!licenseManager.isFree() || !YoModel.isAdsAvailable() || licenseManager.isTrial()) return
        if (model.store == Store.HUAWEI) return
        if (AppConfig.isStoreShotsMode || AppConfig.isVideoCaptureMode) return
        // The title depends on the current language code, compared in lowercase: "ru" selects a
        // fixed non-Latin title and any other code selects the Latin one, and either gets " - "
        // plus the translated "Ad"; throws when there is no current locale.
        var snowGlobusTitle = (if (Localizer.getLanguageCode(Localizer.getCurrentLocale() ?: throw IllegalStateException("Required value was null.")).lowercase(Locale.ROOT) == "ru") "\u0421\u043d\u043e\u0443 \u0413\u043b\u043e\u0431\u0443\u0441" else "Snow Globus") + " - " + Localizer.translate("Ad")
        val snowGlobusItem = ListItem("snow_globus", null, snowGlobusTitle)
        snowGlobusItem.subtitle = "\uD83C\uDF84"
        items += snowGlobusItem
        // A remote-config flag adds a second ad entry, marked as selected.
        if (model.remoteConfig.getBoolean("fillwords_show_menu_item")) {
            val title = "\u0418\u0433\u0440\u0430 \u0432 \u0441\u043b\u043e\u0432\u0430 - " + Localizer.translate("Ad")
            val item = ListItem("fillwords", null, title)
            item.title = "fillwords"
            item.selected = true
            items += item
        }
    }

    override fun onDispose() {
    }

    companion object {

    }
}
