package yo.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.boot.Bootstrap
import app.main.MainFragment
import app.ui.BaseActivity
import location.onboarding.LocationOnboardingController
import permission.PermissionController
import rs.lib.mp.task.Task
import task.TaskAsyncAccess
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The launcher activity. It loads the model first; then it shows the main screen, or the location
 * onboarding while no home location is known.
 */
class MainActivity private constructor(private val loadTask: Task) :
    BaseActivity<Fragment>(TaskAsyncAccess(loadTask), R.id.main_container) {

    val permissionController = PermissionController(this)

    var locationOnboardingController: LocationOnboardingController? = null
        private set

    constructor() : this(ModelLoadTask())

    /** The model loads before super.onCreate restores a fragment, so a recreated main screen finds the gate open. */
    override fun onCreate(savedInstanceState: Bundle?) {
        loadTask.start()
        super.onCreate(savedInstanceState)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.main_activity)
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment? {
        if (YoModel.locationManager.fixedHomeId.isNotEmpty()) return MainFragment()
        val controller = LocationOnboardingController(this)
        locationOnboardingController = controller
        controller.onboardingFinished.add { onLocationOnboardingFinished() }
        controller.start()
        return controller.createFragment()
    }

    private fun onLocationOnboardingFinished() {
        locationOnboardingController?.stop()
        locationOnboardingController = null
        replaceFragmentWithAnimation(MainFragment())
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (locationOnboardingController?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionController.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun releaseHost() {
        locationOnboardingController?.stop()
        locationOnboardingController = null
    }

    /** Loads the model before the first screen. */
    private class ModelLoadTask : Task() {
        override fun doRun() {
            Bootstrap.check()
        }
    }
}
