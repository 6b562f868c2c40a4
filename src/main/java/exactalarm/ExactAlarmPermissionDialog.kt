/*
 * Builds the dialog that explains the exact-alarm permission but does not show it: the caller
 * shows it, and onOpenSettings decides where the user is sent.
 */
package exactalarm

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer

/** Explains why alarms need the "Alarms & reminders" permission; its button runs onOpenSettings. */
object ExactAlarmPermissionDialog {
    /**
     * Cancel only dismisses the dialog; Open Settings dismisses it and then calls onOpenSettings.
     */
    fun create(activity: Activity, onOpenSettings: () -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(Localizer.translate("Alarms & reminders"))
            .setMessage(Localizer.translate("Allow the app to set alarms, so that the alarm clock rings on time."))
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .setPositiveButton(Localizer.translate("Open Settings")) { _, _ -> onOpenSettings() }
            .create()
    }
}
