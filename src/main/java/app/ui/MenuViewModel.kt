/*
 * Builds the two lists of the overflow menu from app state: a short header list (weather update,
 * surprises and an optional alarm clock) and a main list of upsell, debug, navigation, sharing,
 * rating, help and remote-notification entries. rebuildItems clears and refills both lists in
 * place. It first asks the owned SurpriseMenuViewModel to reload, so the flags that model reads
 * from this object must be set beforehand. Assigning mode triggers a rebuild, and locationInfo
 * must be set before any rebuild runs.
 */
package app.ui

import util.Random
import features.AppFeatures
import viewmodel.BaseViewModel
import core.AppConfig
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.radar.YoRadar

class MenuViewModel : BaseViewModel() {
    /**
     * Each assignment rebuilds every list, even when the value is unchanged; only the value 2 is
     * checked, where it allows the Report Weather entry.
     */
    var mode = 1
        set(value) {
            field = value
            rebuildItems()
        }
    private val topItems = ArrayList<ListItem>()
    /**
     * Read-only view of the same list object that rebuildItems refills, so a held reference sees
     * later rebuilds without being fetched again.
     */
    val headerItems: kotlin.collections.List<ListItem>
        get() = topItems
    private val _items = ArrayList<ListItem>()
    val items: kotlin.collections.List<ListItem>
        get() = _items

    /**
     * Reads isFiestaEnabled and isAmelieEnabled from this object each time it reloads.
     */
    val surprisesMenu = SurpriseMenuViewModel(this)
    var isAmelieEnabled = false
    var isFiestaEnabled = false
    /**
     * Must be assigned before the first rebuild, including one triggered by setting mode, because
     * the radar lookups read it on every rebuild.
     */
    lateinit var locationInfo: LocationInfo
    var wallpaperEnabled = false

    /**
     * The surprise reload runs first, so its IllegalStateException (no selected location, or no
     * landscape info) leaves this method before either list is cleared; append order below is
     * display order.
     */
    fun rebuildItems() {
        surprisesMenu.loadItems()

        val topItems = topItems
        topItems.clear()
        val weatherItem = ListItem("update_weather", "refresh", Localizer.translate("Update Weather"))
        topItems += weatherItem
        val surprisesItem = ListItem("surprises", "cake", Localizer.translate("Surprises"))
        topItems += surprisesItem
        if (AppFeatures.isFullUi() && YoModel.isAlarmClockSupported()) {
            val item = ListItem("alarm_clock", null, Localizer.translate("Alarm Clock"))
            topItems += item
        }

        val items = _items
        items.clear()

        if (AppFeatures.isFullUi()) {
            val licenseManager = YoModel.licenseManager
            // The upsell goes only to free, non-trial users with ads available who cannot unlock
            // by another route, and never in store-shot or video-capture mode.
            if (licenseManager.isFree() && YoModel.isAdsAvailable() && !licenseManager.isTrial() && !licenseManager.canUnlockForPeople) {
                if (!AppConfig.isStoreShotsMode && !AppConfig.isVideoCaptureMode) {
                    val variants = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
                    // One of four phrasings is picked at random on each rebuild; the tag keeps the
                    // untranslated phrase while the title shows its translation.
                    val variant = variants[Random.nextIndex(variants)]
                    val fullVersionItem = ListItem("buy_unlimited", 3, "yowindow_circle", Localizer.translate(variant))
                    fullVersionItem.selected = true
                    fullVersionItem.setTag(variant)
                    val discount = licenseManager.discountPercent
                    // The sale summary appears only in sale mode for users who have not tried the
                    // introductory subscription; with a discount of 30 the format receives "30",
                    // giving "Sale! 30% off" before translation.
                    if (licenseManager.isSaleMode() && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                        fullVersionItem.summary = Localizer.format("Sale! {0}% off", "" + discount)
                        fullVersionItem.setEndTime(0xFF2FA900L)
                        fullVersionItem.setStartTime(0xFFFFFFFFL)
                        fullVersionItem.enabled = true
                    }
                    items += fullVersionItem
                }
            }
        }

        // Test and Debug use the same condition, so they always appear together, Test first.
        if (AppConfig.debug || DebugOptions.isDebugMode()) {
            val testItem = ListItem("test", null, "Test")
            testItem.subtitle = "\uD83D\uDE80"
            items += testItem
        }

        if (DebugOptions.isDebugMode() || AppConfig.debug) {
            val debugItem = ListItem("debug", null, "Debug")
            debugItem.subtitle = "\uD83C\uDF5E"
            items += debugItem
        }

        if (AppConfig.isDeveloperBuild) {
            if (AppConfig.isStoreShotsMode) {
                val item = ListItem("store_shots", null, Localizer.translate("Store shots"))
                items += item
            }
            if (AppConfig.isVideoCaptureMode) {
                val item = ListItem("video_capture", null, Localizer.translate("Video capture"))
                items += item
            }
        }

        val settingsText = Localizer.translate("Options")
        // When translation returns the key unchanged, as with no translation available, the label
        // falls back to "Settings".
        items.add(ListItem("settings", "settings", if (settingsText == "Options") "Settings" else settingsText))
        if (mode == 2 && AppFeatures.canReportWeather() && !AppFeatures.isReportIssueMode()) {
            items.add(ListItem("report_weather", "report_weater", Localizer.translate("Report Weather")))
        }
        items.add(ListItem("weather", "cloud_queue_grey", Localizer.translate("Weather")))
        items.add(ListItem("landscape", "landscape", Localizer.translate("Landscape")))
        // Label and icon are looked up even when the radar entry is then skipped.
        val isRadarAvailable = YoRadar.isRadarAvailable(locationInfo) && YoModel.isMapAvailable()
        val radarText = YoRadar.findRadarLabel(locationInfo)
        val radarIconId = YoRadar.findRadarIconId(locationInfo)
        if (isRadarAvailable) {
            val radarItem = ListItem("radar", radarIconId, radarText)
            items += radarItem
        }
        if (AppFeatures.isFullUi() && YoModel.isShareAvailable()) {
            // The divider is added only together with Share, directly before it.
            items += ListItem.createDivider()
            items += ListItem("share", "share", Localizer.translate("Share"))
        }
        if (this.wallpaperEnabled && YoModel.isWallpaperAvailable()) {
            items.add(ListItem("wallpaper", "wallpaper", Localizer.translate("Set As Wallpaper")))
        }
        // Rate is shown while rating is required, or until an earlier rate click has expired.
        if (AppFeatures.isFullUi() && YoModel.isRateAvailable() && (GeneralOptions.isRateRequired() || !GeneralOptions.isRateClickedExpired())) {
            items.add(ListItem("rate", "heart", Localizer.translate("Rate YoWindow")))
        }
        // Both variants keep the id "help", so the click handler sees one id; only the icon and
        // label differ.
        if (AppFeatures.isReportIssueMode()) {
            items.add(ListItem("help", "send", Localizer.translate("Report issue")))
        } else {
            items.add(ListItem("help", "ambulance", Localizer.translate("Problem?")))
        }

        // Missing or empty remote text adds nothing; an entry marked as an ad is shown only under
        // a free license, while a non-ad entry shows to everyone; the second ListItem argument is
        // 0 for non-ad and 3 for ad.
        fun addNotificationItem() {
            val remoteConfig = YoModel.remoteConfig
            val text = remoteConfig.getString("overflow_notification_text")
            if (text == null || text == "") return
            val isAd = !remoteConfig.getBoolean("overflow_notification_not_ad")
            if (isAd && !YoModel.licenseManager.isFree()) return
            val color = when {
                !isAd -> 0
                else -> 3
            }

            items += ListItem("notification", color, "yowindow_square", Localizer.translate(text))
        }

        addNotificationItem()
    }

    override fun onDispose() {
    }

    companion object {

    }
}
