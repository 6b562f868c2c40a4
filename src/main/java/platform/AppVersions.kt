/*
 * Wraps Android checks on notifications and package data in static calls that Java can invoke
 * directly. Notification state is read at two levels: hasNotificationPermission combines the API
 * 33 runtime permission with the app-wide switch, and isPermissionGranted looks at one channel's
 * importance. Two methods start system settings screens, app-wide or for one channel, from the
 * given context. No state is kept between calls.
 */
package platform

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AppVersions {
    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Whether the notification channel of the given name may show; a channel not created yet is
     * not blocked.
     */
    @JvmStatic
    fun isPermissionGranted(context: Context, name: String): Boolean {
        // Channels exist only from API 26, so older systems have nothing to block per channel.
        if (Build.VERSION.SDK_INT < 26) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel id that was never created yields null and counts as allowed.
        val channel = manager.getNotificationChannel(name) ?: return true
        // Only IMPORTANCE_NONE blocks; IMPORTANCE_LOW, for example, still returns true.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so the app-wide switch alone decides.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return areNotificationsEnabled(context)
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        context.startActivity(intent)
    }

    /** Opens the settings of the app's notification channel of the given name. */
    @JvmStatic
    fun markSeen(context: Context, name: String) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // The channel id picks which channel's screen opens within the package.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, name)
        context.startActivity(intent)
    }

    /**
     * True when the app is installed on external storage.
     */
    @JvmStatic
    fun hasExternalStorageAccess(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0

    @JvmStatic
    fun getVersionCode(activity: Activity): Int {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28; toInt keeps its low 32 bits, which equal
        // versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    }
}
