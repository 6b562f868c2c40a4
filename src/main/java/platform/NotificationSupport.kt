package platform

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import core.AppContext

/** Whether the app may post notifications. */
object NotificationSupport {
    /** The user has not switched the app's notifications off. */
    @JvmStatic
    fun isEnabled(): Boolean = NotificationManagerCompat.from(AppContext.get()).areNotificationsEnabled()

    /** Android 13 on, posting needs the runtime permission. */
    @JvmStatic
    fun hasPermission(): Boolean = Build.VERSION.SDK_INT < 33
            || ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun canPost(): Boolean = isEnabled() && hasPermission()
}
