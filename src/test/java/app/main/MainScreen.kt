/*
 * Starts MainActivity under Robolectric the way a user would, after storing options and a home
 * location, and lets tests read and act on whichever dialog is showing. The init block writes the
 * preferences and boots the model. It then adds the home, clears the Analytics, CrashReporter and
 * shadow dialog records, sets up the activity and drains the main looper. Each action below also
 * ends with idle, so posted work has run before a test asserts. AlarmsProvider serves its rows
 * from a shared map that install refills before registering the provider.
 */
package app.main

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.analytics.Analytics
import app.boot.Bootstrap
import crash.CrashReporter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The app started as a user would, on the main screen of the given home. The options are stored
 * first; the defaults answer every guide that would otherwise come before the one a test is about.
 */
class MainScreen(home: String = "berlin", intent: Intent? = null, vararg options: Pair<String, Any>) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    val activity: MainActivity get() = controller.get()
    val fragment: MainFragment get() = activity.currentFragment as MainFragment

    init {
        // The options come after the defaults in the plus, so a test passing
        // notification_permission_requested to false overrides the default true.
        val all = mapOf("notification_permission_requested" to true, "tutorial_inspector_complete" to true,
            "install_version_code" to 2000L, "landscape_button_tapped" to true, "offer_photoLandscape" to -1L,
            "offer_temperatureNotificationMissing" to -1L, "seen_batteryOptimization" to true, "seen_specialAccess" to true) + options
        val editor = RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit()
        // Only Boolean and Long values are handled, and any other type fails the cast, so a number
        // option must be written as a Long such as 1L.
        for ((key, value) in all) if (value is Boolean) editor.putBoolean(key, value) else editor.putLong(key, value as Long)
        // commit writes synchronously, so the options are stored before the activity is created
        // below.
        editor.commit()
        Bootstrap.check()
        YoModel.locationManager.addFirstAutoDetectedLocation(LocationInfoCollection.get(home))
        YoModel.locationManager.apply()
        // Records left by an earlier screen are cleared, so assertions on events and reports see
        // only this launch.
        Analytics.events.clear()
        CrashReporter.reports.clear()
        // Resetting the shadow's dialog record makes dialog find only dialogs opened after this
        // point.
        ShadowDialog.reset()
        controller.setup()
        idle()
    }

    /** Leaves the app and comes back: the main screen starts again. */
    fun restart() {
        controller.pause().stop().restart().start().resume()
        idle()
    }

    /**
     * Null when no dialog was opened or the latest one is no longer showing, so a dismissed dialog
     * reads as none.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogTexts(): List<String> = dialog?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** The card's or the list dialog's own button. */
    fun tapButton() {
        dialog!!.findViewById<Button>(yo.app.R.id.button).performClick()
        idle()
    }

    fun back() {
        dialog!!.cancel()
        idle()
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Collects the non-empty text of every shown TextView, depth first in child order; a
         * hidden group contributes nothing, not even from its children.
         */
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }
}

/** The alarm clock's alarms, as its content provider gives them. */
class AlarmsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_id", "enabled")).apply { alarms.forEach { addRow(arrayOf(it.key, if (it.value) 1 else 0)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        val alarms = HashMap<Long, Boolean>()

        /**
         * Alarm ids follow position from 1, so install(true, false) gives the rows (1, enabled 1)
         * and (2, enabled 0).
         */
        fun install(vararg enabled: Boolean) {
            alarms.clear()
            enabled.forEachIndexed { i, e -> alarms[i + 1L] = e }
            Robolectric.setupContentProvider(AlarmsProvider::class.java, "yo.app.alarmclock")
        }
    }
}
