package yo.lib.mp.model.location

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** A place the app knows: name, country, coordinates and the landscapes made for it. */
class LocationInfo(private val id: String, json: JSONObject) {
    val name: String = json.getString("name")
    val country: String = json.optString("country")
    val latitude: Double = json.getDouble("lat")
    val longitude: Double = json.getDouble("lon")
    val landscapes: List<String> = json.optJSONArray("landscapes")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

    val isRussia: Boolean
        get() = country == "RU"

    fun getId(): String = id

    /** No weather station is chosen for a location here. */
    fun getStationInfo(): Any? = null

    /** True while the sun is above the horizon at the given time (ms since 1970, GMT). */
    fun isDaylight(gmt: Long): Boolean = sunElevation(gmt) > -0.833

    /** The sun's elevation in degrees, after the low-precision formulas of the Astronomical Almanac. */
    private fun sunElevation(gmt: Long): Double {
        val d = gmt / 86_400_000.0 - 10_957.5
        val g = rad(357.529 + 0.98560028 * d)
        val l = rad(280.459 + 0.98564736 * d) + rad(1.915) * sin(g) + rad(0.020) * sin(2 * g)
        val e = rad(23.439 - 0.00000036 * d)
        val ra = atan2(cos(e) * sin(l), cos(l))
        val decl = asin(sin(e) * sin(l))
        val hourAngle = rad(280.46061837 + 360.98564736629 * d + longitude) - ra
        val lat = rad(latitude)
        return asin(sin(lat) * sin(decl) + cos(lat) * cos(decl) * cos(hourAngle)) * 180 / PI
    }

    private fun rad(deg: Double) = deg * PI / 180
}
