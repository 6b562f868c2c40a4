package permission

import android.app.Activity
import androidx.core.app.ActivityCompat

/**
 * Requests runtime permissions for its activity and hands each result to the callback of its
 * request code.
 */
class PermissionController(private val activity: Activity) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        callbacks[requestCode] = callback
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        callbacks.remove(requestCode)?.onPermissionResult(grantResults)
    }
}
