/*
 * Hosts one fragment in a container and holds back content setup until a startup gate reports
 * ready. onCreate first checks for a startup error. It then attaches a start listener that flushes
 * the network logger and decides what to do with any fragment kept from a previous instance.
 * Finally it either runs the start task at once or hands it to whichever gate the constructor
 * supplied. When the start task runs, initHost calls initContent, adjusts the navigation bar and
 * attaches or creates the fragment. onDestroy calls the release hooks only if that task has run.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import core.AppInfo
import core.Log
import crash.CrashReporter
import i18n.Localizer
import registry.Registry
import yo.app.R
import core.AppConfig
import task.AsyncGate
import task.StartTask
import task.TaskAsyncAccess
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.ui.YoActivityCallbackListener

/**
 * F is the fragment type held in currentFragment; fragments found in the container are cast to it.
 */
abstract class BaseActivity<F : Fragment> : AppCompatActivity {

    /**
     * Set in onCreate only after the startup error check passes; initHost can only run after that
     * point, so it can rely on this being initialized.
     */
    private lateinit var onActivityStartListener: YoActivityCallbackListener

    @Suppress("unused")
    private var started = false
    /**
     * Kept from onCreate so initContent and createFragment receive it, even when the gate fires
     * later; restoreFragment clears it.
     */
    private var savedState: Bundle? = null
    /**
     * Set only by the start task; onDestroy uses it to decide whether releaseHost and
     * onHostReleased run.
     */
    private var hostReady = false
    /**
     * Checked by the start task and by initHost, so a gate that fires after destruction does
     * nothing.
     */
    private var destroyed = false

    var currentFragment: F? = null
        private set

    /**
     * -1 means there is no container; every fragment lookup, back-press check and fragment restore
     * is skipped.
     */
    private var fragmentContainerId = -1
    /**
     * When true, and the dark_navigation_bar resource is false, initHost requests a light
     * navigation bar on API 29 and above.
     */
    protected var fullscreen = true
    /**
     * When non-null, this gate takes priority over taskAsyncAccess, both for readiness checks and
     * for scheduling the start task.
     */
    private val taskAccess: AsyncGate?
    private lateinit var taskAsyncAccess: TaskAsyncAccess

    constructor(taskAccess: AsyncGate?) {
        this.taskAccess = taskAccess
    }

    constructor(taskAccess: AsyncGate?, fragmentContainerId: Int) {
        this.taskAccess = taskAccess
        this.fragmentContainerId = fragmentContainerId
    }

    /**
     * These constructors leave taskAccess null, so isTaskReady and onCreate use taskAsyncAccess.
     */
    constructor(taskAsyncAccess: TaskAsyncAccess) {
        this.taskAccess = null
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskAsyncAccess, fragmentContainerId: Int) {
        this.taskAccess = null
        this.fragmentContainerId = fragmentContainerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    protected open fun onPreCreate(savedInstanceState: Bundle?) {
    }

    protected abstract fun initContent(savedInstanceState: Bundle?)


    protected open fun createFragment(savedInstanceState: Bundle?): F? {
        return null
    }

    protected open fun releaseHost() {
    }

    protected open fun onHostReleased() {
    }

    override fun finish() {
        Log.info(javaClass.simpleName + ".finish()")
        super.finish()
    }

    /**
     * Before the gate is ready, back always exits. After that, a BaseFragment in the container
     * that returns true from requiresHostReady swallows the press. Any other fragment, or no
     * fragment, falls through to exitOnBack.
     */
    override fun onBackPressed() {
        if (!isTaskReady()) {
            exitOnBack()
            return
        }
        val fragment = if (fragmentContainerId != -1) supportFragmentManager.findFragmentById(fragmentContainerId) as? BaseFragment else null
        if (fragment != null && fragment.requiresHostReady()) {
            return
        }
        exitOnBack()
    }

    protected open fun exitOnBack() {
        exitTask()
    }

    /**
     * On API 29 only, and only for a task root with an empty fragment back stack, the activity
     * finishes with its transition. Every other case uses the default back handling.
     */
    private fun exitTask() {
        val isApi29 = Build.VERSION.SDK_INT == 29
        if (isApi29 && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Order matters: onPreCreate runs before savedState is stored and before the startup error
     * check, so it also runs for the instance that only shows the unsupported dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate(savedInstanceState)
        this.savedState = savedInstanceState
        Log.info(javaClass.simpleName + ".onCreate(): intent -> " + intent)
        // Returning here skips listener and gate wiring, so initHost, and with it initContent,
        // never runs for this instance.
        if (AppInfo.startupError != null) {
            showUnsupportedDialog()
            return
        }
        onActivityStartListener = YoActivityCallbackListener(getLifecycle())
        onActivityStartListener.getOnStartSignal().add(LogFlushCallback.instance)
        lifecycle.addObserver(onActivityStartListener)

        // A one-time Boolean snapshot of gate readiness that decides both fragment handling and
        // whether the start task runs now.
        val taskAsyncAccess = if (taskAccess != null) taskAccess.isReady() else this.taskAsyncAccess.isReady()
        val fragmentManager = supportFragmentManager
        val fragment = if (fragmentContainerId != -1) fragmentManager.findFragmentById(fragmentContainerId) else null
        // A fragment is kept unless it is a BaseFragment that cannot be popped
        val hasDidFragment = !(fragment is BaseFragment && !fragment.canPop())
        // A kept fragment is removed when the gate is not ready yet, or when it is a BaseFragment
        // whose canPop is false. commitNow finishes the removal before the rest of onCreate
        // continues.
        if (fragment != null) {
            if (!taskAsyncAccess || !hasDidFragment) {
                Log.info(javaClass.simpleName + ".onCreate(): removing current fragment")
                fragmentManager.beginTransaction().remove(fragment).commitNow()
            }
        }
        // Unchecked cast; initHost looks up the container again and reassigns currentFragment
        // anyway.
        if (taskAsyncAccess && fragment != null) {
            currentFragment = fragment as F
        }

        // May run synchronously inside onCreate or later from a gate callback, which is why it
        // rechecks destroyed first.
        val startUpTask = object : StartTask {
            override fun run() {
                if (destroyed) {
                    return
                }
                hostReady = true
                initHost()
            }
        }
        if (taskAsyncAccess) {
            startUpTask.run()
        } else {
            if (taskAccess == null) {
                // The extra finish-signal listener only logs when debugLogging is on; scheduling
                // itself goes through onReady.
                if (!this.taskAsyncAccess.isReady()) {
                    if (debugLogging) {
                        Log.debug(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    }
                    this.taskAsyncAccess.getTask().onFinishSignal.add {
                        if (debugLogging) {
                            Log.debug(javaClass.simpleName, "taskAsyncAccess finished")
                        }
                    }
                }
                this.taskAsyncAccess.onReady(startUpTask)
            }
            if (taskAccess != null) {
                taskAccess.onReady(startUpTask)
            }
        }

        // OR'd into the existing flags, so flags already on the decor view are kept.
        if (YoModel.getToForceFullScreenActivities()) {
            val decorView = getWindow().getDecorView()
            decorView.systemUiVisibility = decorView.getSystemUiVisibility() or 0x00000800
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onStart()")
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onRestart()")
        }
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onResume()")
        }
    }

    override fun onPause() {
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onPause()")
        }
        super.onPause()
    }

    override fun onStop() {
        this.started = false
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (debugLogging) {
            Log.info(javaClass.simpleName + ".onDestroy()")
        }
        // A second onDestroy throws in debug configurations and is otherwise ignored, so the
        // release hooks run at most once.
        if (destroyed) {
            if (AppConfig.debug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // releaseHost runs before super.onDestroy and onHostReleased runs after it; both are
        // skipped if the start task never ran.
        if (hostReady) {
            this.releaseHost()
        }
        super.onDestroy()
        if (hostReady) {
            this.onHostReleased()
        }
        currentFragment = null
    }

    /**
     * Reads taskAccess when it is non-null, otherwise taskAsyncAccess; BaseFragment and
     * BaseDialogFragment use this to decide whether to build UI.
     */
    fun isTaskReady(): Boolean {
        return if (taskAccess != null) taskAccess.isReady() else taskAsyncAccess.isReady()
    }

    /**
     * currentFragment is updated before the commit. commitAllowingStateLoss lets the replace go
     * through even after state has been saved, at the cost that the change may not survive a
     * restore.
     */
    protected fun replaceFragment(fragment: F) {
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commitAllowingStateLoss()
        }
    }

    fun replaceFragmentWithAnimation(fragment: F) {
        currentFragment = fragment
        if (fragment != null) {
            // The animation order is enter, exit, popEnter, popExit, so popping the back stack
            // plays the same animations in reverse.
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_exit, R.anim.fragment_enter).replace(fragmentContainerId, fragment).commitAllowingStateLoss()
        }
    }

    /**
     * Reached only through the start task. The destroyed check repeats the task's own guard
     * because initHost runs after hostReady is already set.
     */
    private fun initHost() {
        if (debugLogging) {
            Log.debug(javaClass.simpleName, "onHostReady: " + destroyed)
        }
        if (this.destroyed) {
            return
        }
        onActivityStartListener.setActive(true)
        initContent(savedState)
        if (Build.VERSION.SDK_INT >= 29) {
            if (fullscreen && !getResources().getBoolean(R.bool.dark_navigation_bar)) {
                // The flag is OR'd in, so the forced fullscreen flag set in onCreate is kept.
                val decorView = getWindow().getDecorView()
                decorView.systemUiVisibility = decorView.getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        // An existing fragment in the container is reused if it casts to F; otherwise
        // createFragment builds a new one. Both steps are skipped while the activity is finishing.
        if (this.fragmentContainerId != -1) {
            if (!isFinishing()) {
                val fragment = this.supportFragmentManager.findFragmentById(this.fragmentContainerId)
                this.currentFragment = fragment as? F
                if (this.currentFragment == null) {
                    restoreFragment()
                }
            }
        }
    }

    /**
     * createFragment may return null, in which case nothing is committed. savedState is cleared
     * afterwards so the bundle is not reused.
     */
    private fun restoreFragment() {
        this.currentFragment = createFragment(this.savedState)
        val fragment = this.currentFragment
        if (fragment != null) {
            this.supportFragmentManager.beginTransaction().replace(this.fragmentContainerId, fragment).commitAllowingStateLoss()
        }
        this.savedState = null
    }

    /**
     * A single shared instance is added to every activity's start signal; each start flushes the
     * network logger if the Registry provides one.
     */
    private class LogFlushCallback : (Any?) -> Unit {
        override fun invoke(event: Any?) {
            val netLoggerClient = Registry.getNetLoggerClient()
            netLoggerClient?.flush()
        }

        companion object {
            val instance = LogFlushCallback()
        }
    }

    /**
     * The positive button opens the store page in a new task and then finishes. Any dismissal also
     * finishes the activity. Each time the dialog is shown, a RuntimeException is sent to the
     * crash reporter.
     */
    private fun showUnsupportedDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        val err_s = ":( " + AppInfo.startupError
        val message = Localizer.translate("This version of the app is not compatible with your device.") + " " + Localizer.translate("Please, install YoWindow from Google Play.")
        builder.setMessage(message).setTitle(err_s)
        builder.setPositiveButton(Localizer.translate("Open Google Play")) { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val uri_s = StoreUtil.getProductPageUrl()
            intent.data = Uri.parse(uri_s)
            startActivity(intent)
            finish()
        }
        val exception = RuntimeException("Resource NOT found dialog shown")
        CrashReporter.report(exception)
        val dialog = builder.create()
        dialog.setOnDismissListener {
            finish()
        }
        dialog.show()
    }

    companion object {
        /**
         * Runs once, when the companion object is first loaded, before any subclass instance
         * creates views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * A single static switch for lifecycle logging, shared by every subclass.
         */
        @JvmField
        var debugLogging = false
    }
}
