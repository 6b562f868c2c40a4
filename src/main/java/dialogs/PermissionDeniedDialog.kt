package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer
import platform.AppVersions

/** Shown as soon as it is made: the notification permission was denied, and where to allow it. */
class PermissionDeniedDialog(activity: Activity) {
    init {
        AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Permission denied"))
            .setMessage(Localizer.translate("You can allow notifications in the app settings."))
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .setPositiveButton(Localizer.translate("Settings")) { _, _ -> AppVersions.openNotificationSettings(activity) }
            .show()
    }
}
