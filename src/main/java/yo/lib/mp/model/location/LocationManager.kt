package yo.lib.mp.model.location

import android.content.Context
import core.AppContext
import rs.lib.mp.event.Signal
import yo.lib.mp.model.server.YoServer

/**
 * The home and selected locations and geo-location. Changes collect until apply(), which stores
 * them and dispatches onChange. "#home" stands for the home location.
 */
class LocationManager {
    private val prefs
        get() = AppContext.get().getSharedPreferences("locations", Context.MODE_PRIVATE)

    /** The home location's id, "" while the app has none. */
    var fixedHomeId: String = ""
        private set

    /** The selected location: "#home" or a location id. */
    var selectedId: String? = HOME
        private set

    private var isGeoLocationOn = false

    val onChange = Signal<LocationManager>()

    private var monitor: GeoLocationMonitor? = null

    /** Loads the stored state; Bootstrap calls it once. */
    fun load() {
        fixedHomeId = prefs.getString("home_id", "")!!
        selectedId = prefs.getString("selected_id", HOME)
        isGeoLocationOn = prefs.getBoolean("geo_location", false)
    }

    /** The home id, or the first known location while no home is set. */
    fun resolveHomeId(): String = fixedHomeId.ifEmpty { LocationInfoCollection.defaultId }

    /** Resolves "#home" to the home id; other ids stay. */
    fun resolveId(id: String): String = if (id == HOME) resolveHomeId() else id

    fun selectLocation(id: String, isHomeAllowed: Boolean) {
        selectedId = if (isHomeAllowed && resolveId(id) == fixedHomeId) HOME else id
    }

    fun setGeoLocationOn(on: Boolean) {
        isGeoLocationOn = on
    }

    fun isGeoLocationEnabled(): Boolean = isGeoLocationOn

    /** The first location found for the device becomes home, unless a home is set. */
    fun addFirstAutoDetectedLocation(info: LocationInfo) {
        if (fixedHomeId.isEmpty()) fixedHomeId = info.getId()
    }

    fun getIpLocationInfo(): IpLocationInfo? = prefs.getString("ip_location_id", null)?.let { IpLocationInfo(it) }

    fun getGeoLocationMonitor(): GeoLocationMonitor = monitor ?: GeoLocationMonitor().also { monitor = it }

    /** Starts looking up the location of the device's IP address; a location found is stored. */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        val task = LocationInfoDownloadTask(YoServer.ipLocationUrl)
        task.onFinishSignal.add {
            task.getInfo()?.let { prefs.edit().putString("ip_location_id", it.getId()).apply() }
        }
        task.start()
        return task
    }

    /** The weather provider chosen for the location and kind ("current", "forecast"); "" = the default one. */
    fun findSelectedProviderId(locationId: String, kind: String): String =
        prefs.getString("provider_${kind}_${resolveId(locationId)}", "")!!

    fun apply() {
        prefs.edit()
            .putString("home_id", fixedHomeId)
            .putString("selected_id", selectedId)
            .putBoolean("geo_location", isGeoLocationOn)
            .apply()
        onChange.dispatch(this)
    }

    companion object {
        const val HOME = "#home"
    }
}
