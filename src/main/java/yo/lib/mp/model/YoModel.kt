package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.storage.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The app model: its managers, the services it answers for (billing, remote config, ads, store) and
 * the features this build offers.
 */
object YoModel {
    @JvmField
    val remoteConfig = RemoteConfig()

    @JvmField
    val billingModel = BillingModel()

    val licenseManager = LicenseManager(billingModel, remoteConfig)
    val landscapeManager = LandscapeManager()
    val locationManager = LocationManager()
    val store = Store.GOOGLE
    val ad = AdModel()

    /** Notifications need no outside service here. */
    val areNotificationsAvailable = true

    fun isAuthorLandscapesSupported() = true
    fun isAlarmClockSupported() = true
    fun isAdsAvailable() = true
    fun isMapAvailable() = true
    fun isShareAvailable() = true
    fun isWallpaperAvailable() = true
    fun isRateAvailable() = true
    fun getToForceFullScreenActivities() = false

    /** The domain the app's servers live under; the shipped config names it. */
    @JvmStatic
    fun getRootDomain(): String = remoteConfig.getString("root_domain") ?: ""

    /** Ads and their consent controller; no consent controller is set unless an ad service sets one. */
    class AdModel {
        var gdprController: GdprController? = null

        interface GdprController {
            fun needsConsent(): Boolean
        }
    }
}

/** Where the user's landscapes are kept. */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = LandscapeStorage
