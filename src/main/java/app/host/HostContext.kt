package app.host

import android.content.Context
import androidx.fragment.app.Fragment
import core.Log
import pd.DisplayContainer
import pd.EditorWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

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

    fun openLandscape(landscapeId: String, persist: Boolean) {
        Log.i(TAG, "openLandscape: $landscapeId, persist=$persist")
        this.landscapeId = landscapeId
        window.selectLandscape(landscapeId, false)
        requestUpdate(true)
    }

    fun openLandscapeCatalog() {
        Log.i(TAG, "openLandscapeCatalog")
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
