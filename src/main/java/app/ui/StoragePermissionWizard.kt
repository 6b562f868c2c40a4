/*
 * Guides the user through granting storage access for landscapes. start records the mode and
 * finishes with OK at once when, outside developer builds, storage is already initialized;
 * otherwise it shows an explanatory dialog. Next launches the system storage-access intent through
 * the ResultController. A returned URI initializes landscape storage and finishes with OK, while
 * any other result reopens the dialog. Outcomes are reported only through resultEvent, and
 * isShowAgain tells the caller whether to prompt again later.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import intents.SettingsIntents
import app.boot.Bootstrap
import app.check.Check
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import core.AppConfig
import core.Logger
import i18n.Localizer
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.app.R

class StoragePermissionWizard(host: Fragment, private val resultController: ResultController) {
    /**
     * Each outcome carries a numeric code: 1 for OK, 2 for CANCELLED.
     */
    enum class Result(val code: Int) {
        OK(1),
        CANCELLED(2)
    }

    val resultEvent = Signal<Result>()
    private lateinit var dialog: AlertDialog
    private lateinit var mode: PermissionMode
    /**
     * Held weakly so a pending wizard does not keep the fragment alive; once it is gone,
     * requestPermission does nothing and showDialog returns early.
     */
    private val hostRef = WeakReference(host)
    /**
     * A failed or URI-less result reopens the dialog, so the user loops until access is granted or
     * the dialog is cancelled; on success the URI string becomes the landscape storage location
     * and showAgain is cleared.
     */
    private val resultListener = object : EventListener<ResultController.ResultEvent> {
        override fun onEvent(event: ResultController.ResultEvent?) {
            if (event == null || !event.success) {
                showDialog()
                return
            }
            val uri = event.intent?.data
            if (uri == null) {
                showDialog()
                return
            }
            YoStorage.landscapeStorage.initializeWithUri(uri.toString())
            showAgain = false
            finish(Result.OK)
        }
    }

    /**
     * Starts true; it is cleared by every OK outcome and, in migration mode, follows the checkbox.
     */
    private var showAgain = true

    val isShowAgain: Boolean
        get() = showAgain

    /**
     * Every mode ends with the same next-step request, and migration first adds a warning that
     * landscapes could be lost; the parts are joined with single spaces.
     */
    private fun buildMessage(mode: PermissionMode): StringBuilder {
        val message = StringBuilder()
        when (mode) {
            PermissionMode.SAVE_LANDSCAPE -> {
                message.append(Localizer.translate("YoWindow needs an access to the Storage to save the landscape."))
                message.append(" ")
                message.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }
            PermissionMode.MIGRATION -> {
                message.append(Localizer.translate("The landscapes, that you have made, could be lost."))
                message.append(" ")
                message.append(Localizer.translate("YoWindow needs an access to the Storage to preserve the landscapes."))
                message.append(" ")
                message.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }
            PermissionMode.RESTORATION -> {
                message.append(Localizer.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                message.append(" ")
                message.append(Localizer.translate("Please grant a permission to access the Storage at the next step."))
            }
        }
        return message
    }

    private fun finish(result: Result) {
        Logger.i(TAG, "finish: showAgain=$showAgain, result=$result")
        resultEvent.dispatch(result)
    }

    /**
     * The listener is registered before the intent starts so that its result is delivered here.
     */
    private fun requestPermission() {
        val host = hostRef.get() ?: return
        resultController.events.addListener(resultListener)
        val intent = SettingsIntents.createStorageAccessIntent()
        resultController.startFor(host, intent)
    }

    private fun showDialog() {
        val title = Localizer.translate("Storage")
        val host = hostRef.get()
        val context = host?.activity
        // Check reports a missing activity; the following return then skips the dialog and
        // dispatches no result.
        Check.notNull(context, "Activity null")
        if (context == null) return
        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_launcher)

        @SuppressLint("InflateParams") //there are no views in parent
        val view = View.inflate(context, R.layout.storage_permission_wizard, null)
        builder.setView(view)

        val skipCheckbox = view.findViewById<CheckBox>(R.id.skip_checkbox)
        // Only migration mode shows the checkbox.
        skipCheckbox.visibility = if (mode == PermissionMode.MIGRATION) View.VISIBLE else View.GONE
        // While showAgain is true, the box starts checked and its state is copied into showAgain,
        // so unchecking it turns off later reminders; once showAgain is false, no listener is
        // attached.
        if (showAgain) {
            skipCheckbox.isChecked = true
            skipCheckbox.setOnCheckedChangeListener { _, _ -> showAgain = skipCheckbox.isChecked }
            skipCheckbox.text = Localizer.translate("Remind Me Later")
        }

        builder.setCancelable(true)
        builder.setPositiveButton(Localizer.translate("Next")) { _, _ -> requestPermission() }
        // Back or an outside touch goes through cancel(), which dispatches CANCELLED.
        builder.setOnCancelListener { cancel() }
        dialog = builder.create()
        dialog.show()
    }

    /**
     * dialog is assigned only in showDialog, so this needs the dialog to have been shown first.
     */
    fun cancel() {
        Logger.i(TAG, "cancel")
        dialog.cancel()
        finish(Result.CANCELLED)
    }

    fun start(mode: PermissionMode) {
        Bootstrap.check()
        this.mode = mode
        val storage = YoStorage.landscapeStorage
        Logger.i(TAG, "start: mode=$mode")

        // Developer builds skip this shortcut and always show the dialog.
        if (!AppConfig.isDeveloperBuild && storage.isInitialized()) {
            Logger.i(TAG, "start: permissions already available")
            showAgain = false
            finish(Result.OK)
            return
        }
        showDialog()
    }

    companion object {
        private const val TAG = "StoragePermissionWizard"
    }
}
