/*
 * Drives the main screen through MainScreen to check how it handles launch intents, notification
 * extras, back presses, recreation, back stack edits, the overflow menu and referrers. Several
 * screens in one test share the YoModel singletons, Analytics and CrashReporter, which MainScreen
 * clears at every start. Remote config and purchase state are global, so tearDown puts them back
 * after each test.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.analytics.Analytics
import crash.CrashReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.event.Event
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenHandlersTest {
    @After
    fun tearDown() {
        YoModel.remoteConfig.override("sale_mode", false)
        YoModel.billingModel.setPurchaseStateForTest(false, false)
    }

    /**
     * Builds a notification launch intent with a fixed title and text and adds the extras as
     * string pairs; id may be null, which the version code test uses.
     */
    private fun notification(id: String?, vararg extras: Pair<String, String>) =
        Intent().putExtra(NotificationExtras.ID, id).putExtra(NotificationExtras.TITLE, "Title").putExtra(NotificationExtras.TEXT, "Text")
            .apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun landscapeWindowShowsTheSelectedLocationsLandscape() {
        val screen = MainScreen()
        val window = screen.fragment.requireLandscapeWindow()
        // Berlin, the default home, shows village, and selecting London switches the window to
        // london.bridge.
        assertEquals("village", window.landscapeId)
        screen.fragment.requireLandscapeUi().selectLocation("london", true)
        assertEquals("london.bridge", window.landscapeId)
    }

    @Test
    fun notificationActions() {
        // A versionCode far above the install_version_code of 2000 that MainScreen stores opens an
        // update dialog, whose positive button starts an ACTION_VIEW activity.
        var screen = MainScreen(intent = notification("x", "versionCode" to "999999"))
        val update = screen.dialog as AlertDialog
        assertEquals("Title", shadowOf(update).title)
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        MainScreen.idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen.activity).nextStartedActivity.action)

        screen = MainScreen(intent = notification("x", "landscape" to "london.bridge"))
        (screen.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        MainScreen.idle()
        // Accepting the landscape offer applies it to both the window and the landscape window.
        assertEquals("london.bridge", screen.fragment.requireWin().landscapeId)
        assertEquals("london.bridge", screen.fragment.requireLandscapeWindow().landscapeId)

        assertEquals("Landscape from your photo", MainScreen(intent = notification("photoLandscape")).dialogTexts()[0])
        assertEquals("Sale!", MainScreen(intent = notification("sale")).dialogTexts()[0])
        // Once the purchase state is set to bought, the sale notification opens no dialog.
        YoModel.billingModel.setPurchaseStateForTest(true, false)
        assertEquals(null, MainScreen(intent = notification("sale")).dialog)

        screen = MainScreen(intent = notification("url", "url" to "https://example.com/news"))
        assertEquals("https://example.com/news", shadowOf(screen.activity).nextStartedActivity.dataString)
        // From here on a started activity must resolve, and nothing handles the URL, so the
        // handler reports the failure with an Error toast.
        shadowOf(screen.activity.application).checkActivities(true)
        NotificationActionHandler(screen.fragment).handleIntent(notification("url", "url" to "https://example.com"))
        assertEquals("Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingOrBadVersionCodeIsIgnored() {
        // Neither a missing version code nor one that is not a whole number, such as 1.2, may open
        // a dialog, and each is still logged once with a null id.
        for (code in listOf(null, "1.2")) {
            val intent = notification(null)
            if (code != null) intent.putExtra("versionCode", code)
            val screen = MainScreen(intent = intent)
            assertEquals(null, screen.dialog)
            assertEquals(mapOf("id" to null), Analytics.events.single { it.name == "notifications" }.params)
        }
    }

    @Test
    fun backGoesThroughSelectedLocationsToHome() {
        val screen = MainScreen()
        val locations = YoModel.locationManager
        // Selecting #home adds no entry and the repeated paris counts once, so back from tokyo
        // visits london, then paris, then home.
        for (id in listOf("paris", "paris", "london", "#home", "tokyo")) {
            locations.selectLocation(id, true)
            locations.apply()
        }
        for (expected in listOf("london", "paris", "#home")) {
            screen.activity.onBackPressed()
            assertEquals(expected, locations.selectedId)
        }
        // At home the stack is empty, so the next back finishes the activity.
        assertFalse(screen.activity.isFinishing)
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    /** Rotation or a restore: the recreated main screen is whole, with its Menu button, guides and back stack. */
    @Test
    fun recreatedMainScreenIsWhole() {
        // With the permission request still pending a guide shows; it is cancelled before
        // recreating, and the recreated screen then shows the Temperature in Status Bar guide.
        val screen = MainScreen(options = arrayOf("notification_permission_requested" to false))
        screen.back()
        screen.controller.recreate()
        MainScreen.idle()
        assertTrue(screen.fragment.requireView().findViewById<View>(R.id.overflow_button).isShown)
        assertEquals("Temperature in Status Bar", screen.dialogTexts().firstOrNull())
        YoModel.locationManager.selectLocation("paris", true)
        YoModel.locationManager.apply()
        // Back after recreation still lands on home, so the stack rebuilt with the activity keeps
        // home as its root.
        screen.activity.onBackPressed()
        assertEquals("#home", YoModel.locationManager.selectedId)
        assertFalse(screen.activity.isFinishing)
    }

    @Test
    fun locationIntentOpensLocationAndBackReturnsHome() {
        // The date and time are passed as strings; only the selected location is checked here.
        val screen = MainScreen(intent = MainActivityIntents.createLocationIntent(RuntimeEnvironment.getApplication(), "tokyo", "2024-05-01", "12:00"))
        assertEquals("tokyo", YoModel.locationManager.selectedId)
        screen.activity.onBackPressed()
        assertEquals("#home", YoModel.locationManager.selectedId)
        assertFalse(screen.activity.isFinishing)
    }

    @Test
    fun homeIsRefusedAndResetClearsStack() {
        val screen = MainScreen()
        val controller = BackStackController(screen.fragment.requireWin())
        // Selecting #home through the controller is reported to CrashReporter rather than pushed.
        controller.selectLocation("#home", false)
        assertEquals("Home not allowed here", CrashReporter.reports.last().message)
        controller.selectLocation("paris", false)
        // A reset dispatched by the window empties the stack, so back has nowhere to go.
        screen.fragment.requireWin().onReset.dispatch(Event())
        assertFalse(controller.canGoBack())
        // A new root other than the top keeps it; Tokyo then takes Paris's place.
        controller.selectLocation("paris", false)
        controller.changeRootLocation("london")
        controller.selectLocation("tokyo", true)
        assertTrue(controller.canGoBack())
        assertEquals("london", YoModel.locationManager.selectedId)
        assertFalse(controller.canGoBack())
    }

    /**
     * Draws the view's drawable into a one-pixel bitmap and returns that pixel's ARGB value, which
     * shows the colour the icon is drawn with.
     */
    private fun pixel(view: ImageView): Int {
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        view.drawable.setBounds(0, 0, 1, 1)
        view.drawable.draw(Canvas(bitmap))
        return bitmap.getPixel(0, 0)
    }

    @Test
    fun overflowMenuRows() {
        // Sale mode with a 30 percent discount and debug_mode add the sale row and the Test row.
        YoModel.remoteConfig.override("sale_mode", true)
        YoModel.remoteConfig.override("sale_discount_percent", "30")
        val screen = MainScreen(options = arrayOf("debug_mode" to true))
        screen.fragment.requireView().findViewById<View>(R.id.overflow_button).performClick()
        val list = shadowOf(screen.activity.application).latestListPopupWindow.listView!!
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val titles = rows.map { it.findViewById<TextView>(R.id.title)?.text?.toString() }
        // Rows of view type 1 have no title view, so each of their titles is null.
        assertEquals(listOf(null), titles.filterIndexed { i, _ -> list.adapter.getItemViewType(i) == 1 }.distinct())
        assertEquals(listOf("Update Weather", "Surprises", "Alarm Clock"), titles.take(3))
        // Row 3 is the buy row, and its title is formatted with the discount from remote config.
        val buy = rows[3]
        assertEquals("Sale! 30% off", buy.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Ad", buy.findViewById<TextView>(R.id.ad_mark).text.toString())
        assertEquals(0xFFFFFFFF.toInt(), buy.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals(0xFF29B6F6.toInt(), pixel(buy.findViewById(R.id.icon)))
        val settings = rows[titles.indexOf("Settings")]
        assertEquals(0xFF616161.toInt(), pixel(settings.findViewById(R.id.icon)))
        val test = rows[titles.indexOf("Test")]
        assertEquals("\uD83D\uDE80", test.findViewById<TextView>(R.id.emoji).text.toString())
        assertEquals(View.GONE, test.findViewById<View>(R.id.icon).visibility)
        // Surprises lists the submenu's rows in the same popup.
        list.performItemClick(null, 1, 1)
        val surprises = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("Football", "Snow Globus - Ad"), surprises)
    }

    @Test
    fun launchReferrers() {
        // Each visit starts a fresh screen, and its launch clears Analytics, so the list holds
        // only that launch's external_link_visit events.
        fun visits(referrer: String): List<Map<out String?, String?>?> {
            MainScreen(intent = Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer)))
            return Analytics.events.filter { it.name == "external_link_visit" }.map { it.params }
        }
        assertEquals(listOf(mapOf("source" to "web")), visits("https://example.com"))
        assertTrue(Analytics.events.any { it.name == "geo_location" })
        assertEquals(listOf(mapOf("source" to "Google app")), visits("android-app://com.google.android.googlequicksearchbox/https/www.google.com"))
        // A crawler package and a referrer with no host both log no visit, and the last URL seen
        // is kept as a CrashReporter key.
        assertEquals(emptyList<Any>(), visits("android-app://com.google.appcrawler/x"))
        assertEquals(emptyList<Any>(), visits("android-app:///x"))
        assertEquals("android-app:///x", CrashReporter.keys["url"])
    }
}
