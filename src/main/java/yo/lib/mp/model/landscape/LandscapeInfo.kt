package yo.lib.mp.model.landscape

import org.json.JSONObject
import rs.lib.mp.event.Signal

/** A landscape the app knows. Changes are flagged in a delta, and apply() publishes them. */
class LandscapeInfo(val id: String, json: JSONObject) {
    val isNative: Boolean = json.optBoolean("native")

    val hasManifest: Boolean = json.has("manifest")

    val manifest: LandscapeManifest = LandscapeManifest.parse(json.optJSONObject("manifest") ?: JSONObject())

    /** A reload of the landscape was asked for and has not happened yet. */
    var isReloadPending = false

    /** Dispatched by apply() with the changes made. */
    val onChange = Signal<Delta>()

    private var delta: Delta? = null

    fun requestDelta(): Delta = delta ?: Delta().also { delta = it }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(d)
    }

    class Delta {
        var isManifest = false
            private set

        fun setManifest(value: Boolean) {
            isManifest = value
        }
    }
}
