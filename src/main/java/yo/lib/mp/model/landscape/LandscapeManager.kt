package yo.lib.mp.model.landscape

import android.content.Context
import core.AppContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/** Which landscape a location shows. */
class LandscapeManager {
    private val prefs
        get() = AppContext.get().getSharedPreferences("landscapes", Context.MODE_PRIVATE)

    /**
     * The landscape the location shows ("#home" allowed): the user's choice while the app knows
     * it, else the one the location is given, or "" when it has none.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        val id = YoModel.locationManager.resolveId(locationId)
        val chosen = prefs.getString(id, null)?.takeIf { LandscapeInfoCollection.getOrNull(it) != null }
        return chosen ?: LocationInfoCollection.getOrNull(id)?.landscapes?.firstOrNull() ?: ""
    }

    /** Keeps [landscapeId] as the user's choice for the location ("#home" allowed). */
    fun setLandscapeIdForLocationId(locationId: String, landscapeId: String) {
        prefs.edit().putString(YoModel.locationManager.resolveId(locationId), landscapeId).apply()
    }

    /** The landscape shown for the location: its own, else the first native one. */
    fun resolveLandscapeIdForLocationId(locationId: String): String =
        findLandscapeIdForLocationId(locationId).ifEmpty { NativeLandscapeIds.IDS.first() }

    fun resolveSelectedLandscapeId(): String? =
        YoModel.locationManager.selectedId?.let { resolveLandscapeIdForLocationId(it) }
}
