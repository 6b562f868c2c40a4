/*
 * Keeps, per resolved location id (so "#home" shares its entry with the home's own id), a string
 * set of landscape ids already announced; findLandscapesToNotifyAbout returns the location's
 * landscapes outside that set, and markAllLandscapesNotified stores all of them.
 */
package yo.lib.mp.model

import android.content.Context
import core.AppContext
import yo.lib.mp.model.location.LocationInfoCollection

/** Which landscapes made for a location the user has not been told about yet. */
object LocationLandscapeUtil {
    private val prefs
        get() = AppContext.get().getSharedPreferences("landscape_notified", Context.MODE_PRIVATE)

    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String): List<String> {
        val id = YoModel.locationManager.resolveId(locationId)
        // With no stored set, every landscape counts as new.
        val notified = prefs.getStringSet(id, emptySet())!!
        return LocationInfoCollection.getOrNull(id)?.landscapes?.filter { it !in notified } ?: emptyList()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String) {
        val id = YoModel.locationManager.resolveId(locationId)
        // An unknown location stores nothing and keeps any older set.
        val all = LocationInfoCollection.getOrNull(id)?.landscapes ?: return
        prefs.edit().putStringSet(id, all.toSet()).apply()
    }
}
