package yo.lib.mp.model.location

import android.location.Location
import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/**
 * Finds the device's location: the known location nearest to its position. With fastDetection a
 * position the device already knows will do; otherwise it waits for a new one. Fails after timeoutMs.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    var fastDetection = false
    var timeoutMs = 30_000L
    var locationInfo: LocationInfo? = null
        private set

    private val onLocation: (Location?) -> Unit = { it?.let { found(it) } }

    override fun doStart() {
        if (fastDetection) monitor.lastLocation?.let {
            found(it)
            return
        }
        monitor.onLocation.add(onLocation)
        Clock.mainThread.postDelayed(timeoutMs) {
            if (isRunning) errorFinish(RsError("timeout", "No location in $timeoutMs ms"))
        }
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        monitor.onLocation.remove(onLocation)
    }

    private fun found(location: Location) {
        locationInfo = LocationInfoCollection.findNearest(location.latitude, location.longitude)
        finish()
    }
}
