package app.ui

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Signal

/**
 * Starts an activity for a result from a fragment. The fragment hands its onActivityResult to
 * onActivityResult, which reports the outcome on events.
 */
class ResultController {
    class ResultEvent(@JvmField val success: Boolean, @JvmField val intent: Intent?)

    /** The listeners of the request about to start or pending; its result reaches them alone. */
    var events = Signal<ResultEvent>()
        private set

    fun startFor(host: Fragment, intent: Intent) {
        host.startActivityForResult(intent, REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val requested = events
        events = Signal()
        requested.dispatch(ResultEvent(resultCode == Activity.RESULT_OK, data))
    }

    companion object {
        const val REQUEST_CODE = 7301
    }
}
