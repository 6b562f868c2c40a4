/*
 * Drives the main screen through MainScreen starts and restarts. It checks which guide dialog each
 * start shows and in what priority order, what the dialog buttons open, and which options record
 * that a guide was seen or answered. Remote-config overrides and seeded options make each guide
 * due. MainScreen.idle runs pending work after clicks, permission answers and activity results.
 * Permission requests, started activities and picked photos go through Robolectric shadows, so
 * each test answers them as the user would.
 */
package app.guide

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import app.main.AlarmsProvider
import app.main.MainScreen
import app.ui.ListItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    @After
    fun tearDown() {
        // These overrides live in the shared YoModel.remoteConfig, so a test that turns them on
        // would affect later tests unless they are turned off here.
        YoModel.remoteConfig.override("rustore_promo_event", false)
        YoModel.remoteConfig.override("show_radar_button", false)
    }

    /**
     * firstOrNull gives null for an empty text list; the priority test expects that once no guide
     * is left.
     */
    private fun title(screen: MainScreen) = screen.dialogTexts().firstOrNull()

    @Test
    fun notificationPermissionIsAskedFirstAndOnce() {
        // Seeding the option as false makes the notification-permission guide due on this start.
        val screen = MainScreen(options = arrayOf("notification_permission_requested" to false))
        assertEquals("Temperature in Status Bar", title(screen))
        screen.tapButton()
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The flag is set when the request is made, before any answer, so the guide does not
        // return whatever the user answers.
        assertTrue(GeneralOptions.isNotificationPermissionRequested)
        // The denial is delivered by hand with the shadow's request code, and idle lets the
        // follow-up dialog appear.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        MainScreen.idle()
        assertEquals("Permission denied", title(screen))
        screen.back()
        screen.restart()
        assertEquals(null, screen.dialog)
    }

    @Test
    fun storePromoOffersPhotoLandscapeOnce() {
        // The promo reads both its switch and its event id from remote config; tearDown turns the
        // switch off again.
        YoModel.remoteConfig.override("rustore_promo_event", true)
        YoModel.remoteConfig.override("rustore_promo_event_id", "rustore_authored_landscape")
        val screen = MainScreen()
        assertEquals("Landscape from your photo", title(screen))
        screen.tapButton()
        val intent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, intent.action)
        assertEquals("image/*", intent.type)
        val photo = File(screen.activity.filesDir, "picked.jpg")
        // Writes a real 48 x 64 JPEG so the editor can import it; the picker result points at it
        // by file URI.
        ImageIO.write(BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        shadowOf(screen.activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        MainScreen.idle()
        // The landscape editor started on the photo: its new landscape folder holds it.
        assertTrue(File(screen.activity.filesDir, "landscapes").listFiles()!!.single().resolve("photo.jpg").isFile)
        // Next start: no promo again; the made landscape now needs a storage folder.
        screen.restart()
        assertEquals("Storage", title(screen))
    }

    /** Each start shows the first guide due; its button is the user's answer. */
    @Test
    fun startThenSessionGuidesInPriorityOrder() {
        YoModel.remoteConfig.override("show_radar_button", true)
        // Options are seeded so that six guides come due; the priority order then decides which
        // one a start shows.
        val screen = MainScreen(options = arrayOf("install_version_code" to 1000L, "landscape_button_tapped" to false, "seen_batteryOptimization" to false))
        val seen = ArrayList<String?>()
        // Seven starts: each of the six guides is answered with its button, one per start, and the
        // last start has none left.
        repeat(7) {
            seen.add(title(screen))
            if (screen.dialog != null) screen.tapButton()
            screen.restart()
        }
        assertEquals(listOf("Select a landscape", "Radar", "Water on photo", "Open any landscape for free", "Ocean - Updated", "Battery optimization", null), seen)
        assertTrue(GeneralOptions.wasOpenAnyLandscapeSeen)
        // The Ocean card's button switched the window to that landscape.
        assertEquals("Ocean", LandscapeInfoCollection.get(screen.fragment.requireWin().landscapeId!!).manifest.name)
        // The battery guide's button opened the system battery-optimization settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }

    @Test
    fun openAnyLandscapeIsSeenOnlyWhenShown() {
        // The stored seen flag is true, but the next line clears it, so the test starts from not
        // seen with the guide due.
        val screen = MainScreen(options = arrayOf("install_version_code" to 1050L, "seen_waterOnPhoto" to true, "open_any_landscape_seen" to true))
        GeneralOptions.wasOpenAnyLandscapeSeen = false
        val offers = screen.fragment.getGuideController() as LandscapeOffers
        assertTrue(offers.showStartGuide())
        // Opening the chooser directly, without the card, must not mark the guide as seen.
        offers.showChooser()
        MainScreen.idle()
        assertFalse(GeneralOptions.wasOpenAnyLandscapeSeen)
        screen.restart()
        assertEquals("Open any landscape for free", title(screen))
        screen.tapButton()
        // Only answering the card that was shown sets the flag.
        assertTrue(GeneralOptions.wasOpenAnyLandscapeSeen)
    }

    @Test
    fun alarmGuideOnlyWithAlarmsAMissingPermissionAndOnceADay() {
        AlarmsProvider.install(false)
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Notifications turned off are the missing permission that the alarm guide points to.
        notifications.setNotificationsEnabled(false)
        val screen = MainScreen()
        assertEquals("Alarm Clock", title(screen))
        val open = (screen.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Open Notification Settings", open.text.toString())
        open.performClick()
        MainScreen.idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
        // A restart right after gets no dialog, because the guide waits a day.
        screen.restart()
        assertEquals(null, screen.dialog)
        // Moving the stored time 25 hours back passes the one-day wait, so the next start shows
        // the guide again.
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L
        screen.restart()
        assertEquals("Alarm Clock", title(screen))
        screen.back()
        // Once notifications are enabled the guide is not due, and that start resets the stored
        // timestamp to 0, even from the old value 1.
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = 1L
        notifications.setNotificationsEnabled(true)
        screen.restart()
        assertEquals(null, screen.dialog)
        assertEquals(0L, GeneralOptions.alarmNotificationDisabledGuide.timestamp)
        notifications.setNotificationsEnabled(false)
        // With no alarms the guide stays hidden, even though notifications are off again.
        AlarmsProvider.alarms.clear()
        screen.restart()
        assertEquals(null, screen.dialog)
    }

    @Test
    fun temperatureOfferRemindsIn2SessionsOrNever() {
        // Notifications off and a next-offer count of 0 make the temperature offer due on the
        // first start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val screen = MainScreen(options = arrayOf("offer_temperatureNotificationMissing" to 0L))
        assertEquals("Temperature is gone from the status bar.", title(screen))
        // Back puts the offer off until two sessions past the current session count.
        screen.back()
        assertEquals(GeneralSettings.activitySessionCount + 2, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
        GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", 0)
        screen.restart()
        // Unchecking the dialog's checkbox before Back stores -1, which turns the offer off for
        // good.
        screen.dialog!!.findViewById<CheckBox>(R.id.alert_checkbox).isChecked = false
        screen.back()
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
    }

    /**
     * Options that make the Open any landscape guide due; several tests spread them into
     * MainScreen's options.
     */
    private val openAnyLandscapeDue = arrayOf<Pair<String, Any>>("install_version_code" to 1050L, "seen_waterOnPhoto" to true)

    /** Without the welcome dialog the card opens at once; once answered, the next start shows the next guide. */
    @Test
    fun newLandscapesCardEndsTheGuideWhenAnswered() {
        val screen = MainScreen("london", null, *openAnyLandscapeDue)
        assertEquals(listOf("New landscapes added", "Landscapes"), screen.dialogTexts())
        // Tapping the card, then Back from the catalog, answers the card, so the next start moves
        // on to the next guide.
        screen.tapButton()
        screen.back()
        screen.restart()
        assertEquals("Open any landscape for free", title(screen))
    }

    /** The Landscapes card, the Open any landscape card and the menu's Landscape row show the catalog. */
    @Test
    fun catalogOpensThePickedLandscape() {
        // Setting landscape_button_tapped to false makes Select a landscape due first, and the
        // spread options queue Open any landscape after it.
        val screen = MainScreen(options = arrayOf("landscape_button_tapped" to false, *openAnyLandscapeDue))
        // Each card's button opens the catalog titled Landscapes; Back closes it, and the restart
        // brings up the next card.
        for (card in listOf("Select a landscape", "Open any landscape for free")) {
            assertEquals(card, title(screen))
            screen.tapButton()
            assertEquals("Landscapes", title(screen))
            screen.back()
            screen.restart()
        }
        // The third way in is the overflow menu. Its row is found by itemId, so reordering the
        // menu does not break the test.
        screen.fragment.requireView().findViewById<View>(R.id.overflow_button).performClick()
        val menu = shadowOf(screen.activity.application).latestListPopupWindow
        val rows = menu.listView!!.adapter
        menu.performItemClick((0 until rows.count).first { (rows.getItem(it) as ListItem).itemId == "landscape" })
        MainScreen.idle()
        val catalog = (screen.dialog as AlertDialog).listView
        val names = (0 until catalog.adapter.count).map { catalog.adapter.getItem(it) }
        assertTrue(names.containsAll(listOf("Village", "Seaside", "Valley", "Town", "Kremlin", "Tower Bridge", "Ocean")))
        // The adapter items are the display names, so the click index is taken from the name's
        // position.
        catalog.performItemClick(null, names.indexOf("Ocean"), 0)
        MainScreen.idle()
        // Picking closes the catalog and records that a landscape was chosen.
        assertEquals(null, screen.dialog)
        assertTrue(GeneralOptions.wasAnyLandscapeSelected)
        assertEquals("com.yowindow.ocean", screen.fragment.requireLandscapeWindow().landscapeId)
        // A later start shows it for the location.
        assertEquals("com.yowindow.ocean", MainScreen().fragment.requireLandscapeWindow().landscapeId)
    }

    @Test
    fun temperatureOfferOnlyWhileNotificationsAreOffAndOpensTheirSettings() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission granted and notifications enabled, the offer stays hidden even
        // though its count is 0.
        val screen = MainScreen(options = arrayOf("offer_temperatureNotificationMissing" to 0L))
        assertEquals(null, screen.dialog)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Turning notifications off makes the same offer appear on the next start.
        screen.restart()
        (screen.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        MainScreen.idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }

    /** A stored landscape folder whose permission is gone: the storage wizard asks to restore it. */
    @Test
    fun lostFolderPermissionAsksForRestoration() {
        // A tree URI is stored under landscape_uri, and the app is never granted access to it.
        val folder = "content://com.android.externalstorage.documents/tree/primary%3ALandscapes"
        RuntimeEnvironment.getApplication().getSharedPreferences("storage", Context.MODE_PRIVATE).edit().putString("landscape_uri", folder).commit()
        val screen = MainScreen()
        // The texts are passed as the failure message, so a mismatch shows what the dialog said.
        assertTrue(screen.dialogTexts().toString(), screen.dialogTexts().any { it.startsWith("YoWindow needs an access to the Storage to restore") })
    }

    /** The welcome dialog of a pending new-landscapes notification; Try and Back both lead on. */
    @Test
    fun newLandscapesTryAndBackOpenSelectionWithLandscapePreselected() {
        // These preferences map the location london to the landscape id that the welcome dialog
        // shows as Tower Bridge.
        val notified = RuntimeEnvironment.getApplication().getSharedPreferences("landscape_notified", Context.MODE_PRIVATE)
        for (viaTry in listOf(true, false)) {
            // Rewritten on each pass, so the Try pass and the Back pass start from the same stored
            // state.
            notified.edit().putStringSet("london", setOf("london.bridge")).commit()
            val screen = MainScreen("london", null, "new_landscapes_notification_pending" to true, *openAnyLandscapeDue)
            assertEquals(listOf("New landscapes added", "Tower Bridge", "Try"), screen.dialogTexts())
            // Try and Back must both lead to the same card.
            if (viaTry) screen.tapButton() else screen.back()
            assertEquals(listOf("New landscapes added", "Open"), screen.dialogTexts())
            // The card holds the guides until it is answered: no second card over it.
            val card = screen.dialog
            screen.restart()
            // The same dialog object is still there after the restart; no second card was made.
            assertSame(card, screen.dialog)
            screen.tapButton()
            // Opening from the card switches to the announced landscape and clears the pending
            // flag.
            assertEquals("london.bridge", screen.fragment.requireWin().landscapeId)
            assertFalse(GeneralSettings.isNewLandscapesNotificationPending)
            screen.restart()
            assertEquals("Open any landscape for free", title(screen))
        }
    }
}
