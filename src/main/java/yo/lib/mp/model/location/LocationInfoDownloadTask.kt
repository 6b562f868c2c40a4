package yo.lib.mp.model.location

import net.DataProcessor
import net.DownloadTask
import org.json.JSONObject

/** Looks up the location of the device's IP address: the server answers {"locationId": id}. */
class LocationInfoDownloadTask(url: String) : DownloadTask(url) {
    private var info: LocationInfo? = null

    init {
        setDataProcessor(object : DataProcessor() {
            override fun process(data: ByteArray) {
                info = LocationInfoCollection.getOrNull(JSONObject(data.decodeToString()).getString("locationId"))
            }
        })
    }

    fun getInfo(): LocationInfo? = info
}
