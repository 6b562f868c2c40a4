/*
 * Answers permission questions: whether location access is held, whether a request's results
 * amount to a grant, and whether exact alarms may be scheduled.
 */
package permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import core.AppContext
import platform.BuildCheck

object Permissions {
    @JvmStatic
    fun locationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Either permission counts, so coarse location alone is enough to return true.
     */
    @JvmStatic
    fun isLocationGranted(): Boolean = locationPermissions().any {
        ContextCompat.checkSelfPermission(AppContext.get(), it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when the request was answered and every permission was granted.
     */
    @JvmStatic
    fun isGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /**
     * True when exact alarms may be scheduled.
     */
    @JvmStatic
    fun isGranted(context: Context): Boolean = BuildCheck.canScheduleExactAlarms(context)
}
