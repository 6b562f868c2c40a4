package yo.lib.mp.model.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import core.AppContext
import core.Logger
import rs.lib.mp.event.Signal

/** The device's position from the platform's location service; GPS runs while high accuracy is asked for. */
class GeoLocationMonitor {
    private var highAccuracyRequests = 0
    private val system
        get() = AppContext.get().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    /** Dispatched with each position the GPS reports. */
    val onLocation = Signal<Location>()

    private val listener = LocationListener { onLocation.dispatch(it) }

    /** The newest position any provider knows, or null. */
    val lastLocation: Location?
        get() = try {
            system.getProviders(true).mapNotNull { system.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }

    fun requestHighAccuracy() {
        if (highAccuracyRequests++ > 0) return
        try {
            system.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: RuntimeException) {
            Logger.warn("GeoLocationMonitor: no GPS updates: $e")
        }
    }

    fun releaseHighAccuracy() {
        if (highAccuracyRequests == 0 || --highAccuracyRequests > 0) return
        system.removeUpdates(listener)
    }
}
