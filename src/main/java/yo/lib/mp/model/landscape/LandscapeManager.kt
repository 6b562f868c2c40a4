package yo.lib.mp.model.landscape

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/** Which landscape a location shows. */
class LandscapeManager {
    /** The landscape the location is given ("#home" allowed), or "" when it has none. */
    fun findLandscapeIdForLocationId(locationId: String): String {
        val id = YoModel.locationManager.resolveId(locationId)
        return LocationInfoCollection.getOrNull(id)?.landscapes?.firstOrNull() ?: ""
    }

    /** The landscape shown for the location: its own, else the first native one. */
    fun resolveLandscapeIdForLocationId(locationId: String): String =
        findLandscapeIdForLocationId(locationId).ifEmpty { NativeLandscapeIds.IDS.first() }

    fun resolveSelectedLandscapeId(): String? =
        YoModel.locationManager.selectedId?.let { resolveLandscapeIdForLocationId(it) }
}
