/*
 * Asks the user to allow exact alarms through a permission dialog, or finishes at once when exact
 * alarms can already be scheduled. The dialog's action opens the system screen for requesting
 * exact-alarm scheduling. Closing the dialog finishes the guide, and dispose dismisses a dialog
 * that is still held.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import exactalarm.ExactAlarmPermissionDialog
import guide.Guide
import platform.BuildCheck
import app.host.HostContext

class ExactAlarmGuide(controller: LandscapeOffers) : Guide(controller) {
    /**
     * Held only so that dispose can dismiss it; dispose then clears it.
     */
    private var dialog: AlertDialog? = null

    init {
        instant = true
    }

    override fun launch() {
        // Finishes without a dialog when exact alarms can already be scheduled.
        if (BuildCheck.canScheduleExactAlarms((host.win as HostContext).requireContext())) {
            finish()
            return
        }
        showExactAlarmDialog()
    }

    override fun dispose() {
        val dialog = dialog
        if (dialog != null) {
            dialog.dismiss()
            this.dialog = null
        }
    }

    @SuppressLint("InlinedApi")
    private fun showExactAlarmDialog() {
        val c = host.win as HostContext
        val activity = c.requireFragment().requireActivity()
        val dialog: AlertDialog = ExactAlarmPermissionDialog.create(activity) {
            // The settings action exists from Android 12 (S) onward; on older versions check
            // throws IllegalStateException.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            activity.startActivity(intent)
        }
        dialog.setOnDismissListener { di: DialogInterface? -> onDialogDismissed() }
        this.dialog = dialog
        dialog.show()
    }

    private fun onDialogDismissed() {
        finish()
    }
}
