/*
 * Starts MainActivity under Robolectric with native graphics and walks the location onboarding:
 * the explanation screen, the system permission dialog, GPS detection and the IP-location
 * confirmation, plus a later start and a startup error. Each test builds the activity through
 * start(), which also drains the main looper. answerLocationPermission checks request code 22 and
 * both location permissions before feeding the user's answer back. visibleTexts reads what the
 * user sees and skips views that are not shown. tearDown clears AppInfo.startupError, a static
 * value that one test sets, so it cannot leak into later tests.
 */
package yo.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.boot.Bootstrap
import app.main.MainFragment
import core.AppInfo
import java.io.File
import java.util.concurrent.TimeUnit
import location.onboarding.DisplayContainer
import location.onboarding.DisplayObject
import location.onboarding.ExplanationFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order matters: answerLocationPermission compares the requested permissions to this array
     * element by element.
     */
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @After
    fun tearDown() {
        AppInfo.startupError = null
    }

    private fun start(): MainActivity {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards runs the main-looper work those steps posted, such as fragment changes.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An IP location found at an earlier start, as the model keeps it. */
    private fun storeIpLocation(id: String) {
        // commit() writes before it returns, so the id is in place before start() builds the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("locations", Context.MODE_PRIVATE).edit().putString("ip_location_id", id).commit()
    }

    /** The system permission dialog, answered by the user. */
    private fun answerLocationPermission(activity: MainActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(22, request.requestCode)
        assertEquals(locationPermissions.toList(), request.requestedPermissions.toList())
        // Granting through the shadow application keeps later permission checks in line with the
        // result passed below; a denial only reports PERMISSION_DENIED.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*locationPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Both entries carry the same result, one for each requested permission.
        activity.onRequestPermissionsResult(22, locationPermissions, intArrayOf(result, result))
        idle()
    }

    private fun visibleTexts(view: View): List<String> = when {
        // isShown also checks the ancestors, so a child of a hidden parent adds nothing; children
        // are read in order, so the list follows view order.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The start command: shows the screen a first start reaches, as texts and as target/screenshots/start.png. */
    @Test
    fun firstStartShowsLocationExplanation() {
        val activity = start()
        assertTrue(activity.currentFragment is ExplanationFragment)
        val root = activity.window.decorView
        val texts = visibleTexts(root)
        println("Screen reached by a first start (" + activity.currentFragment!!.javaClass.simpleName + "):")
        texts.forEach { println("  $it") }
        // createBitmap throws on a zero size, so this depends on setup() having laid out the decor
        // view; NATIVE graphics mode makes draw render real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png")
        // mkdirs is needed when the folder does not exist yet; its result is ignored because it
        // returns false for an existing folder.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
        // Only the ending of the first text is checked, so its opening words may vary.
        assertTrue(texts[0].endsWith(" to access your location"))
        assertEquals(listOf("Get accurate weather forecast right for your location.", "Next"), texts.subList(1, 3))
    }

    @Test
    fun grantedPermissionMakesDetectedLocationHome() {
        val activity = start()
        // The coordinates lie in Paris, which the assertion below expects as the home id.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8; longitude = 2.3; time = System.currentTimeMillis() }
        val system = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The fix is planted before Next is pressed, so it is already there when the permission is
        // granted.
        shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        activity.findViewById<Button>(R.id.button).performClick()
        answerLocationPermission(activity, true)
        assertEquals("paris", YoModel.locationManager.fixedHomeId)
        assertTrue(YoModel.locationManager.isGeoLocationEnabled())
        assertTrue(activity.currentFragment is MainFragment)
        // The onboarding controller is dropped once onboarding finishes.
        assertTrue(activity.locationOnboardingController == null)
    }

    /** Back on the explanation screen asks for the permission, as Next does. */
    @Test
    fun deniedPermissionOffersIpLocation() {
        // This stored id is what the confirmation screen offers after the denial.
        storeIpLocation("london")
        val activity = start()
        activity.onBackPressed()
        answerLocationPermission(activity, false)
        assertTrue(activity.currentFragment is DisplayObject)
        // Only texts inside main_container are read, so texts outside it do not affect the list.
        assertEquals(listOf("Is your location London?", "Yes", "No"), visibleTexts(activity.findViewById(R.id.main_container)))
        activity.findViewById<Button>(R.id.yes_button).performClick()
        idle()
        assertEquals("london", YoModel.locationManager.fixedHomeId)
        assertFalse(YoModel.locationManager.isGeoLocationEnabled())
        assertTrue(activity.currentFragment is MainFragment)
    }

    /** Back while detecting goes on with the IP location; Back on its confirmation declines it. */
    @Test
    fun backWhileDetectingOffersIpLocationAndBackDeclines() {
        storeIpLocation("london")
        val activity = start()
        activity.findViewById<Button>(R.id.button).performClick()
        // With no planted fix, the grant leaves the activity detecting on DisplayContainer.
        answerLocationPermission(activity, true)
        assertTrue(activity.currentFragment is DisplayContainer)
        activity.onBackPressed()
        idle()
        assertTrue(activity.currentFragment is DisplayObject)
        activity.onBackPressed()
        idle()
        assertTrue(activity.currentFragment is MainFragment)
        // Declining the IP location leaves fixedHomeId empty.
        assertEquals("", YoModel.locationManager.fixedHomeId)
        // The cancelled detection never reports.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        // The six seconds idled above run every main-looper task due in that span, so a late
        // detection result would have set the id by now.
        assertEquals("", YoModel.locationManager.fixedHomeId)
    }

    @Test
    fun laterStartOpensMainScreen() {
        // Bootstrap.check() prepares the model before its location manager is used; with a home
        // applied, start() skips onboarding and opens the main screen.
        Bootstrap.check()
        YoModel.locationManager.addFirstAutoDetectedLocation(LocationInfoCollection.get("berlin"))
        YoModel.locationManager.apply()
        val activity = start()
        val fragment = activity.currentFragment as MainFragment
        assertTrue(fragment.findHostView()!!.isShown)
        // The window must hold this very fragment instance.
        assertTrue(fragment.requireWin().requireFragment() === fragment)
    }

    @Test
    fun startupErrorShowsUnsupportedDialog() {
        // A non-null startupError makes start() show this dialog instead of any fragment; its
        // title is the error after ":( ".
        AppInfo.startupError = "no native library"
        val activity = start()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(":( no native library", shadowOf(dialog).title)
        assertTrue(activity.currentFragment == null)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens a VIEW intent whose data ends with the package name, and then
        // finishes the activity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.endsWith(activity.packageName))
        assertTrue(activity.isFinishing)
    }
}
