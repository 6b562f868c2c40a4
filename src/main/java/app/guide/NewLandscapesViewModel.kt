package app.guide

import androidx.lifecycle.ViewModel
import i18n.Localizer
import landscapes.LandscapeItem
import landscapes.LandscapeSelection
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings

/**
 * The landscapes made for the home location, loaded when created, and the user's pick among them.
 */
class NewLandscapesViewModel : ViewModel() {
    class ListEvent : Signal<List<LandscapeItem>>() {
        var value: List<LandscapeItem>? = null
    }

    val listEvent = ListEvent()
    val selectionEvent = Signal<LandscapeSelection>()

    init {
        val homeId = YoModel.locationManager.resolveHomeId()
        val landscapeIds = LocationInfoCollection.getOrNull(homeId)?.landscapes ?: emptyList()
        val list = landscapeIds.map {
            val name = LandscapeInfoCollection.getOrNull(it)?.manifest?.name
            LandscapeItem(it, if (name == null) it else Localizer.translate(name))
        }
        listEvent.value = list
        listEvent.dispatch(list)
    }

    /** The first new landscape, offered when the user does not pick one. */
    fun selectedLandscapeId(): String? = listEvent.value?.firstOrNull()?.id

    fun select(item: LandscapeItem) {
        selectionEvent.dispatch(LandscapeSelection(item.id, item.id))
    }

    /** The welcome dialog was the pending notification's answer, so it is no longer pending. */
    fun onGuideFinished(cancelled: Boolean) {
        if (!cancelled) GeneralSettings.isNewLandscapesNotificationPending = false
    }
}
