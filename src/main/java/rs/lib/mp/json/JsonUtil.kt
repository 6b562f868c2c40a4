package rs.lib.mp.json

import org.json.JSONException
import org.json.JSONObject

object JsonUtil {
    /**
     * The JSON object in the text, or null when the text is not one.
     */
    fun parse(text: String): JSONObject? = try {
        JSONObject(text)
    } catch (e: JSONException) {
        null
    }
}
