/*
 * Shows a dialog saying an alarm clock cannot ring and offering to open notification settings, and
 * decides when that dialog is due. shouldShowAlarmGuide is the gate: it needs Android 10 (API 29)
 * or newer, at least one stored alarm, and either notifications or the "alarms" permission
 * missing. It repeats at most once per 24 hours, using a stored timestamp. launch writes the
 * current time into that timestamp before showing the dialog, and any dismissal of the dialog
 * finishes the guide. buildAlarmDialog returns an unshown builder and leaves listeners and showing
 * to its caller.
 */
package app.guide

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import alarmclock.AlarmProvider
import guide.Guide
import i18n.Localizer
import platform.AppVersions
import time.TimeUtil
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class AlarmClockGuide(host: LandscapeOffers) : Guide(host) {

    override fun launch() {
        // Stamping the time before the dialog appears starts the 24-hour quiet period that
        // shouldShowAlarmGuide measures.
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = TimeUtil.currentTimeMillis();
        showAlarmDialog()
    }

    private fun showAlarmDialog() {
        val fragment = (host as LandscapeOffers).mainFragment
        val builder = buildAlarmDialog(fragment.requireActivity(), true)
        // The dialog is cancelable and AlertDialog buttons close it, so every way out ends in this
        // listener and finishes the guide.
        builder.setOnDismissListener { di: DialogInterface ->
            onAlarmDialogDismissed(di)
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onAlarmDialogDismissed(di: DialogInterface) {
        finish()
    }

    companion object AlarmClockGuideCompanion {
        fun shouldShowAlarmGuide(context: Context): Boolean {
            // Below API 29 the guide never shows, which matches the @TargetApi(29) on
            // buildAlarmDialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            val alarms = AlarmProvider.queryAlarms(context.getContentResolver(), null, null, null)
            // With no stored alarms there is nothing that could fail to ring.
            if (alarms.size == 0) {
                return false
            }
            val notificationsEnabled = AppVersions.areNotificationsEnabled(context)
            val alarmsPermissionGranted = AppVersions.isPermissionGranted(context, "alarms")
            if (notificationsEnabled && alarmsPermissionGranted) {
                // Resetting to 0 makes the guide due again as soon as access is lost later: even
                // if 0 is not treated as unset, now - 0 is far beyond one day.
                GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0L
                return false
            }
            val now = TimeUtil.currentTimeMillis()
            val timestamp = GeneralOptions.alarmNotificationDisabledGuide.timestamp
            // 24 * 3600 * 1000 = 86,400,000 ms, one day, and it fits in an Int. Example: shown at
            // 10:00 and checked at 09:59 the next day gives 86,340,000, which is below the limit,
            // so the result is false.
            return TimeUtil.isUnset(timestamp) || now - timestamp >= 24 * 3600 * 1000
        }

        private fun onSkipAlarmGuide(di: DialogInterface, i: Int) {
        }

        private fun openAlarmSettings(activity: Activity, di: DialogInterface, i: Int) {
            AppVersions.openNotificationSettings(activity)
        }

        @JvmStatic
        @TargetApi(29)
        fun buildAlarmDialog(activity: Activity, isSkipOffered: Boolean): AlertDialog.Builder {
            val title = Localizer.translate("Alarm Clock")
            val builder = AlertDialog.Builder(activity)
            val sb: StringBuilder = StringBuilder()
            sb.append(Localizer.translate("Alarm Clock is not able to ring."))
            sb.append(" ")
            sb.append(Localizer.translate("Please, enable \"Alarm Clock\" notification"))
            builder.setMessage(sb.toString())
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
            builder.setCancelable(true)
            // Only the Skip button depends on the flag; the settings button is always added.
            if (isSkipOffered) {
                builder.setNegativeButton(Localizer.translate("Skip"))
                {
                    di: DialogInterface, i: Int ->
                    onSkipAlarmGuide(di, i)
                }
            }
            // The label is built by substituting the translated "Notification Settings" into "Open
            // {0}".
            builder.setPositiveButton(Localizer.format("Open {0}", Localizer.translate("Notification Settings"))) { di, i ->
                openAlarmSettings(activity, di, i)
            }
            return builder
        }
    }
}
