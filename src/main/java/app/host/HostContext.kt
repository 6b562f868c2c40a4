package app.host

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import core.Log
import i18n.Localizer
import app.window.DisplayContainer
import app.window.EditorWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions

/**
 * The main screen's window as the guides see it: its fragment and context, and the landscape it
 * shows in the landscape window.
 */
open class HostContext(private val fragment: Fragment, private val window: EditorWindow) : DisplayContainer() {
    /** Dispatched when the window starts over. */
    @JvmField
    val onReset = Signal<Event>()

    fun requireFragment(): Fragment = fragment

    fun requireContext(): Context = fragment.requireContext()

    /** The landscape opened in this window; null while it shows the selected location's own. */
    var landscapeId: String? = null
        private set

    /** Shows the landscape in the window; with [persist], the selected location keeps it. */
    fun openLandscape(landscapeId: String, persist: Boolean) {
        Log.i(TAG, "openLandscape: $landscapeId, persist=$persist")
        this.landscapeId = landscapeId
        val locationId = YoModel.locationManager.selectedId ?: LocationManager.HOME
        if (persist) YoModel.landscapeManager.setLandscapeIdForLocationId(locationId, landscapeId)
        window.selectLandscape(landscapeId, false)
        requestUpdate(true)
    }

    /** The landscapes the app knows, by name; the one picked opens here as the user's choice. */
    fun openLandscapeCatalog() {
        Log.i(TAG, "openLandscapeCatalog")
        val infos = LandscapeInfoCollection.all.toList()
        AlertDialog.Builder(requireContext())
            .setTitle(Localizer.translate("Landscapes"))
            .setItems(infos.map { Localizer.translate(it.manifest.name ?: it.id) }.toTypedArray()) { _, which ->
                openLandscape(infos[which].id, true)
                GeneralOptions.wasAnyLandscapeSelected = true
            }
            .show()
    }

    /**
     * Redraws the window.
     */
    fun requestUpdate(force: Boolean) {
        fragment.view?.invalidate()
    }

    companion object {
        private const val TAG = "HostContext"
    }
}
