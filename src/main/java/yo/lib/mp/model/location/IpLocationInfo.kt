package yo.lib.mp.model.location

/** The location found from the device's IP address. */
class IpLocationInfo(private val locationId: String?) {
    fun getLocationId(): String? = locationId
}
