/*
 * Temperature offer that asks the user to turn notifications back on when they are available but
 * cannot be posted. launch shows a dialog whose dismiss callback finishes the guide, so the guide
 * stays running until the dialog closes. The dialog's check box decides, on dismiss, whether the
 * offer is rescheduled or turned off through the temperatureNotificationMissing key that
 * LandscapeOffers reads.
 */
package app.guide

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import platform.NotificationSupport
import platform.AppVersions
import guide.Guide
import app.host.HostContext
import i18n.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class TemperatureOffer(host: LandscapeOffers) : Guide(host) {
    override fun launch() {
        showDialog()
    }

    private fun showDialog() {
        val context = (host.requireWin() as HostContext).requireContext()
        // finish is passed as the dismissed callback, which ties the end of the guide to the
        // dialog being dismissed.
        val dialog = TemperatureOfferHelper.createDialog(context) { finish() }.create()
        dialog.show()
    }


    companion object TemperatureOfferHelper {
        /**
         * True only when the app has notifications but may not post them; LandscapeOffers also
         * requires the session-count threshold before starting this offer.
         */
        fun isOfferAvailable(): Boolean {
            return !(NotificationSupport.canPost() && NotificationSupport.hasPermission()) && YoModel.areNotificationsAvailable
        }

        /**
         * Returns the builder rather than a dialog, so the caller calls create and show. The check
         * box is created here and read again in the dismiss listener.
         */
        fun createDialog(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(context, R.layout.alert_check_box, null)
            val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
            // Checked by default, so dismissing without touching the box reschedules the offer
            // instead of turning it off.
            checkBox.setChecked(true)
            checkBox.setText(Localizer.translate("Remind Me Later"))
            val title = Localizer.translate("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            // The newline, spaces, newline between the two sentences puts a blank-looking line
            // between cause and remedy.
            val message = Localizer.translate("Cause: notifications were disabled for YoWindow.") + "\n                    \n" + Localizer.translate("Enable notifications to display the temperature.")
            builder.setMessage(message)
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            builder.setView(view)
            builder.setPositiveButton(Localizer.format("Open {0}", Localizer.translate("Notification Settings"))) { di, i ->
                openNotificationSettings(context, di, i)
            }
            // Runs on every dismissal, including after the positive button, so the
            // reschedule-or-disable choice is always saved.
            builder.setOnDismissListener { di ->
                onDialogDismissed(checkBox, dismissed, di)
            }
            return builder
        }

        private fun openNotificationSettings(context: Context, di: DialogInterface, i: Int) {
            val notificationsEnabled = AppVersions.hasNotificationPermission(context)
            val promoSeen = AppVersions.isPermissionGranted(context, "prima")
            // Without notification permission, the settings screen opens directly. Otherwise the
            // "prima" check chooses between markSeen and opening settings.
            if (!notificationsEnabled) {
                AppVersions.openNotificationSettings(context)
            } else {
                if (!promoSeen) {
                    AppVersions.markSeen(context, "prima")
                } else {
                    AppVersions.openNotificationSettings(context)
                }
            }
        }

        /**
         * A checked box calls scheduleNextLaunchOffer with 2; an unchecked one stores -1, which
         * showSessionGuide treats as turned off. The callback runs last in both cases.
         */
        private fun onDialogDismissed(checkBox: CheckBox, dismissed: () -> Unit, di: DialogInterface) {
            if (checkBox.isChecked) {
                GeneralOptions.scheduleNextLaunchOffer("temperatureNotificationMissing", 2)
            } else {
                // -1 disables the offer
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1.toLong())
            }
            dismissed()
        }
    }
}
