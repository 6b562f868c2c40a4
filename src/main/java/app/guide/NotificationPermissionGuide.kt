/*
 * Asks for the notification permission in two steps. launch shows a card explaining that
 * notifications are needed for the temperature in the status bar; choosing its action requests
 * POST_NOTIFICATIONS, and dismissing it without the action finishes the guide. The permission
 * result refreshes the app's service, shows a permission-denied dialog on refusal, and then
 * finishes the guide.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.SpannableStringBuilder
import app.core.AppContainer
import core.Logger
import dialogs.CardDialog
import dialogs.PermissionDeniedDialog
import guide.Guide
import guide.PermissionGuide
import i18n.Localizer
import permission.PermissionCallback
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class NotificationPermissionGuide(controller: LandscapeOffers) : PermissionGuide(controller) {
    private var dialog: CardDialog? = null
    private val permissionCallback: PermissionCallback

    init {
        instant = true
        permissionCallback = object : PermissionCallback {
            override fun onPermissionResult(grantResults: IntArray) {
                // An empty result array finishes without refreshing the service or showing the
                // denied dialog.
                if (grantResults.size == 0) {
                    finish()
                    return
                }
                // Only one permission is requested, so the first entry is its result.
                val grantResult = grantResults[0]
                Logger.debug("onPostNotificationPermissionCallback(), resultCode=$grantResult")
                AppContainer.instance.service?.refresh()
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showTemperatureDialog()
                }
                finish()
            }
        }
    }

    fun requestPermission() {
        // Recorded as requested as soon as the request is sent, whatever the outcome.
        GeneralOptions.isNotificationPermissionRequested = true
        val mainFragment = (host as LandscapeOffers).mainFragment
        // Request code 1; results arrive in permissionCallback, which always calls finish.
        mainFragment.permissionController.requestPermissions(
                1,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                permissionCallback)
    }

    override fun dispose() {
        dialog?.dismiss()
    }

    override fun launch() {
        val context = (host as LandscapeOffers).mainFragment.requireContext()
        val dialog = TemperatureStatusBarDialog(context)
        dialog.show()
        this.dialog = dialog
    }

    private fun showTemperatureDialog() {
        val activity = (host as LandscapeOffers).mainFragment.requireActivity()
        PermissionDeniedDialog(activity)
    }

    inner class TemperatureStatusBarDialog(context: Context) : CardDialog(context) {
        /**
         * Every card dismissal passes through here. With the action chosen, the guide stays open
         * until the permission callback; otherwise it finishes now.
         */
        override fun doDialogDismiss() {
            super.doDialogDismiss()
            Logger.debug("doDialogDismiss(), isSeen=" + isSeen() + ", isActionSelected=" + isActionSelected())
            if (isActionSelected()) {
                requestPermission()
            } else {
                finish()
            }
        }

        /**
         * Fills the card's title, description, note, action label and image.
         */
        init {
            setTitle(Localizer.translate("Temperature in Status Bar"))
            val builder = SpannableStringBuilder()
            builder.append(Localizer.translate("Allow YoWindow to show notifications"))
            setDescription(builder)
            setNote(Localizer.translate("Required to display the current temperature in the Status Bar"))
            setActionText(Localizer.translate("Next"))
            setImage(R.drawable.temperature_status)
        }
    }
}
