package yo.lib.mp.model

import org.json.JSONObject

/**
 * Values the remote-config service would deliver. There is no service: they come from the defaults
 * file that ships with the app, and a test may override them.
 */
class RemoteConfig {
    private val values: MutableMap<String, Any?> by lazy { loadDefaults() }

    val isRustorePromoEvent: Boolean
        get() = getBoolean("rustore_promo_event")
    val rustorePromoEventId: String
        get() = getString("rustore_promo_event_id") ?: ""

    fun getString(key: String): String? = values[key]?.toString()

    fun getBoolean(key: String): Boolean = values[key] == true || values[key] == "true"

    /** For tests: replaces a default. */
    fun override(key: String, value: Any?) {
        values[key] = value
    }

    private fun loadDefaults(): MutableMap<String, Any?> {
        val text = RemoteConfig::class.java.getResourceAsStream(DEFAULTS)!!.use { it.readBytes().decodeToString() }
        val json = JSONObject(text)
        return json.keys().asSequence().associateWithTo(HashMap()) { json.get(it) }
    }

    companion object {
        private const val DEFAULTS = "/yo/lib/mp/model/remote_config_defaults.json"
    }
}
