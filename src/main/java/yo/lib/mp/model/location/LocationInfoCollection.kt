package yo.lib.mp.model.location

import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.PI

/** The locations the app knows, by id; they ship in locations.json. */
object LocationInfoCollection {
    private val infos: Map<String, LocationInfo> by lazy {
        val text = javaClass.getResourceAsStream("/yo/lib/mp/model/locations.json")!!.use { it.readBytes().decodeToString() }
        val json = JSONObject(text)
        json.keys().asSequence().associateWith { LocationInfo(it, json.getJSONObject(it)) }
    }

    @JvmStatic
    fun get(id: String): LocationInfo = infos[id] ?: throw IllegalArgumentException("Unknown location $id")

    @JvmStatic
    fun getOrNull(id: String): LocationInfo? = infos[id]

    /** The first location in the file. */
    internal val defaultId: String
        get() = infos.keys.first()

    /** The known location nearest to the given point. */
    internal fun findNearest(latitude: Double, longitude: Double): LocationInfo = infos.values.minBy {
        val dx = (it.longitude - longitude) * cos(latitude * PI / 180)
        val dy = it.latitude - latitude
        dx * dx + dy * dy
    }
}
