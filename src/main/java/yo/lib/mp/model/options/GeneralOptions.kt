package yo.lib.mp.model.options

import time.TimeUtil

/** Marks and schedules the guides and offers read and write; kept across starts. */
object GeneralOptions {
    private const val RATE_CLICK_EXPIRY_MS = 30L * 24 * 3600 * 1000

    /** When the alarm guide was last shown; 0 = never. */
    @JvmField
    val alarmNotificationDisabledGuide = Timestamp("alarm_notification_disabled_guide")

    /** The version code the app had when first started. */
    @JvmStatic
    val installVersionCode: Long
        get() = number("install_version_code")

    @JvmStatic
    var isTutorialInspectorComplete: Boolean
        get() = flag("tutorial_inspector_complete")
        set(value) = setFlag("tutorial_inspector_complete", value)

    @JvmStatic
    var isNotificationPermissionRequested: Boolean
        get() = flag("notification_permission_requested")
        set(value) = setFlag("notification_permission_requested", value)

    @JvmStatic
    var wasPhotoLandscapeMade: Boolean
        get() = flag("photo_landscape_made")
        set(value) = setFlag("photo_landscape_made", value)

    @JvmStatic
    var toShowExternalStorageAlert: Boolean
        get() = flag("show_external_storage_alert", true)
        set(value) = setFlag("show_external_storage_alert", value)

    @JvmStatic
    var wasLandscapeButtonTapped: Boolean
        get() = flag("landscape_button_tapped")
        set(value) = setFlag("landscape_button_tapped", value)

    @JvmStatic
    var wasAnyLandscapeSelected: Boolean
        get() = flag("any_landscape_selected")
        set(value) = setFlag("any_landscape_selected", value)

    @JvmStatic
    var isRuSubscriptionOffered: Boolean
        get() = flag("ru_subscription_offered")
        set(value) = setFlag("ru_subscription_offered", value)

    @JvmStatic
    var wasOpenAnyLandscapeSeen: Boolean
        get() = flag("open_any_landscape_seen")
        set(value) = setFlag("open_any_landscape_seen", value)

    /** When the user last tapped "rate"; 0 = never. */
    private val rateClickTimestamp: Long
        get() = number("rate_click")

    @JvmStatic
    fun wasFeatureSeen(id: String) = flag("seen_$id")

    @JvmStatic
    fun markFeatureSeen(id: String) = setFlag("seen_$id", true)

    /** The session count from which the offer may show; -1 = never. */
    @JvmStatic
    fun getNextOfferLaunchCount(offerId: String) = number("offer_$offerId")

    @JvmStatic
    fun setNextOfferLaunchCount(offerId: String, count: Long) = setNumber("offer_$offerId", count)

    /** The offer may show again after the given number of further sessions. */
    @JvmStatic
    fun scheduleNextLaunchOffer(offerId: String, sessions: Int) =
        setNextOfferLaunchCount(offerId, GeneralSettings.activitySessionCount + sessions)

    @JvmStatic
    fun isRateRequired() = TimeUtil.isUnset(rateClickTimestamp)

    @JvmStatic
    fun isRateClickedExpired() = TimeUtil.currentTimeMillis() - rateClickTimestamp >= RATE_CLICK_EXPIRY_MS

    /** Records the first start's version code; later starts keep it. */
    internal fun initInstallVersionCode(versionCode: Long) {
        if (!prefs.contains("install_version_code")) setNumber("install_version_code", versionCode)
    }

    class Timestamp(private val key: String) {
        var timestamp: Long
            get() = number(key)
            set(value) = setNumber(key, value)
    }
}
