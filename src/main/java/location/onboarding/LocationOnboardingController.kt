/*
 * Runs location onboarding by racing a geo-location detection against an IP-location lookup and
 * choosing which screen to show next. start() begins geo detection only when permission is already
 * granted, and starts an IP lookup unless a cached IP location exists. Task callbacks and UI
 * callbacks (explanation next, permission result, confirmation accepted or declined, back) read
 * the shared fields geoPermissionDenied, geoLocationInfo, ipLocationInfo and ipTask to decide
 * between the confirmation screen, the DisplayContainer screen or finishing. Every path that
 * finishes goes through finishOnboarding, which sets isCompleted and dispatches
 * onboardingFinished(true). start is meant to run once, and stop cancels both tasks and drops
 * every listener.
 */
package location.onboarding

import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import app.ui.BaseActivity
import app.ui.BaseFragment
import features.AppFeatures
import permission.Permissions
import permission.PermissionCallback
import app.boot.Bootstrap
import events.BooleanEvent
import app.check.Check
import core.Clock
import core.AppContext
import core.Log
import yo.activity.MainActivity
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.IpLocationInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import app.core.AppContainer

class LocationOnboardingController(private val activity: BaseActivity<Fragment>) {
    /**
     * Onboarding started
     */
    var isStarted = false
        private set

    /**
     * Onboarding complete
     */
    var isCompleted = false
        private set
    private var geoTask: GeoLocationRequestTask? = null
    private var geoLocationInfo: LocationInfo? = null
    /**
     * Set when geo-location is unsupported, when permission is denied, and when any geo task
     * finishes, even successfully. IP results only move the flow forward once this is true.
     */
    private var geoPermissionDenied = false
    private var ipTask: LocationInfoDownloadTask? = null

    /**
     * IP-detected location info
     */
    var ipLocationInfo: LocationInfo? = null
        private set
    /**
     * Blocks a second permission request while one is pending; the permission callback resets it.
     */
    private var explanationShown = false
    private val locationManager: LocationManager = AppContainer.instance.model.locationManager
    private val context: Context = AppContext.get()
    val onboardingFinished = BooleanEvent<Boolean>()

    fun start() {
        Log.i("LocationOnboardingController", "start")
        Check.isFalse(isStarted, "Already started")
        Bootstrap.check()

        if (AppFeatures.isGeoLocationSupported) {
            // Without permission nothing starts here, and geoPermissionDenied stays false, so a
            // finished IP lookup waits instead of moving on.
            if (hasLocationPermission()) {
                locationManager.setGeoLocationOn(true)
                startGeoLocationDetection()
            }
        } else {
            // geo-location not supported
            geoPermissionDenied = true
        }

        // A cached IP location is resolved by its id; checkNotNull throws if that id is null.
        when (val ipLocation: IpLocationInfo? = locationManager.getIpLocationInfo()) {
            null -> startIpLocationDetection()
            else -> {
                val id = checkNotNull(ipLocation.getLocationId())
                ipLocationInfo = LocationInfoCollection.get(id)
            }
        }
        // Set last, because the IP finish callback checks this flag to detect that start() is
        // still running.
        isStarted = true
    }

    private fun startGeoLocationDetection() {
        Log.i("LocationOnboardingController", "startGeoLocationDetection")
        Check.isNull(geoTask, "GeoTask allready initialized")
        val detector = locationManager.getGeoLocationMonitor().apply {
            requestHighAccuracy()
        }
        val task = GeoLocationRequestTask(detector)
        task.fastDetection = true
        // The detection is capped at 5000 ms, and fastDetection is turned on.
        task.timeoutMs = 5000L
        task.onFinishSignal.add {
            onGeoLocationTaskFinished(task)
            detector.releaseHighAccuracy()
        }
        geoTask = task
        // Posting the start to the main thread lets the caller return before detection begins.
        Clock.mainThread.post {
            task.start()
        }
    }

    private fun startIpLocationDetection() {
        Log.i("LocationOnboardingController", "startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.add { e ->
            if (!isStarted) {
                Clock.mainThread.post {
                    // defer until start() completes
                    onIpLocationTaskFinished(task)
                }
                return@add
            }
            onIpLocationTaskFinished(task)
        }
        ipTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoTask ?: return
        Log.i("LocationOnboardingController", "cancelGeoLocationTask")
        task.cancel()
        task.onFinishSignal.removeAll()
        geoTask = null
    }

    /**
     * With an IP location and a MainActivity host, the confirmation screen is shown. With no IP
     * task, nothing happens. A finished IP task that left no location ends onboarding, and a
     * still-running one shows DisplayContainer.
     */
    private fun continueWithIpLocation() {
        Log.i("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoLocationTask()
        if (ipLocationInfo != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }

        val task = ipTask ?: return
        if (task.isFinished) {
            // location not found, complete without success
            finishOnboarding()
            return
        }
        showLocationPermissionFragment()
    }

    private fun finishOnboarding() {
        isCompleted = true
        onboardingFinished.dispatch(true)
    }

    private fun finishWithoutGeoLocation() {
        // Acts only after the geo path has ended, and finishes only when geo detection produced no
        // location.
        if (!geoPermissionDenied) return

        if (geoLocationInfo == null) {
            // there is no any location info set, keep current
            finishOnboarding()
        }

        // location already set:
        // * either geo location
        // nothing to do
    }

    private fun onGeoLocationPermissionDenied() {
        Log.i("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        // Both fields are updated before the cancelled check, so later IP results can proceed
        // whatever the outcome.
        geoTask = null
        geoPermissionDenied = true
        Log.i("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return

        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }

        // A reported success without locationInfo throws here.
        val info = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        geoLocationInfo = info
        Log.i("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${info.getId()}")

        locationManager.apply {
            addFirstAutoDetectedLocation(info)
            apply()
        }
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Log.i("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return

        // A failed lookup, or one without info, falls back to finishWithoutGeoLocation.
        if (task.isSuccess && task.getInfo() != null) {
            // store ip location info
            val info = task.getInfo() ?: return
            ipLocationInfo = info
            Log.infof("LocationOnboardingController", "onIpLocationDetected: %s", info.getId())
            continueAfterIpDetection()
            return
        }

        finishWithoutGeoLocation()
    }

    private fun continueAfterIpDetection() {
        if (!geoPermissionDenied) return

        // The geo path ended without a location, so the flow falls back to the IP result.
        if (geoLocationInfo == null) {
            continueWithIpLocation()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return Permissions.isLocationGranted()
    }

    private fun requestLocationPermission() {
        val activity = activity as MainActivity
        // An empty grantResults array is dropped without advancing. explanationShown is still
        // reset, so Next can ask again.
        activity.permissionController.requestPermissions(22,
            Permissions.locationPermissions(),
            object : PermissionCallback {
                override fun onPermissionResult(grantResults: IntArray) {
                    explanationShown = false
                    if (grantResults.isEmpty()) return

                    onGeoLocationPermissionResult(grantResults)
                }
            }
        )
    }

    private fun showOnboardingFragment(fragment: BaseFragment) {
        Log.i("LocationOnboardingController", "showOnboardingFragment: ${fragment.logTag}")
        activity.replaceFragmentWithAnimation(fragment)
    }

    fun stop() {
        // Listeners are removed along with cancelling the tasks, so no finish signal or task
        // callback arrives after stop.
        onboardingFinished.removeAll()
        ipTask?.apply {
            cancel()
            onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    fun createFragment(): Fragment = when {
        // Below API 23 the flow starts with DisplayContainer; newer versions start with
        // ExplanationFragment.
        Build.VERSION.SDK_INT < 23 -> {
            DisplayContainer()
        }

        else -> {
            ExplanationFragment()
        }
    }

    fun onBackPressed(): Boolean {
        // Returns false so default back handling applies when onboarding is not running. Otherwise
        // back performs the current screen's main action and consumes the event; for example, on
        // ExplanationFragment it launches the permission request. The cast throws if the current
        // fragment is not a BaseFragment.
        if (!isStarted || isCompleted) return false

        val fragment = activity.currentFragment as BaseFragment
        Log.i("LocationOnboardingController", "onBackPressed: ${fragment.logTag}")

        when (fragment) {
            is ExplanationFragment -> onExplanationNext()
            is DisplayObject -> onConfirmationDeclined()
            is DisplayContainer -> {
                if (ipLocationInfo != null) {
                    continueWithIpLocation()
                } else {
                    finishOnboarding()
                }
            }
        }
        return true
    }

    fun onConfirmationDeclined() {
        Log.i("LocationOnboardingController", "onConfirmationNoK")
        finishOnboarding()
    }

    fun onConfirmationAccepted() {
        Log.i("LocationOnboardingController", "onConfirmationOk")

        // Geo-location is switched off and the IP location becomes the first auto-detected
        // location. If there is no IP location, onboarding just finishes.
        ipLocationInfo?.let {
            locationManager.apply {
                setGeoLocationOn(false)
                addFirstAutoDetectedLocation(it)
                apply()
            }
        }
        finishOnboarding()
    }

    fun onExplanationNext() {
        Log.i("LocationOnboardingController", "onExplanationNext")
        if (explanationShown) return

        explanationShown = true
        requestLocationPermission()
    }

    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Log.i("LocationOnboardingController", "onGeoLocationPermissionResult: result=${grantResults.joinToString(", ")}")
        // A denial turns geoPermissionDenied on and falls back to the IP path.
        if (!Permissions.isGranted(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }
        // The geo-location setting is saved before detection starts; the detection's finish
        // callback then decides the outcome.
        showLocationPermissionFragment()

        locationManager.apply {
            setGeoLocationOn(true)
            apply()
        }
        startGeoLocationDetection()
    }

    private fun showLocationPermissionFragment() {
        showOnboardingFragment(DisplayContainer())
    }

    private fun showConfirmationFragment() {
        showOnboardingFragment(DisplayObject())
    }
}
