/*
 * Fragment base that records, once in onCreate, whether its host activity is ready, and builds its
 * view only in that case. A fragment created before readiness returns no view and skips
 * onReleaseView. Attach and detach are broadcast through two BooleanEvent fields. Hooks such as
 * requiresHostReady and canPop are read by BaseActivity during back handling and in onCreate.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import core.Log
import events.BooleanEvent

abstract class BaseFragment : Fragment() {
    /**
     * Tag for every lifecycle log line; subclasses may replace it.
     */
    var logTag: String? = this.javaClass.simpleName
        protected set

    @JvmField
    var attachedFragments = BooleanEvent<Fragment>()
    @JvmField
    var detachedFragments = BooleanEvent<Fragment>()
    private var initialized = true
    private var ready = false
    private var optionsMenuEnabled = false

    /**
     * When true, BaseActivity ignores back presses while this fragment is in its container.
     */
    open fun requiresHostReady(): Boolean {
        return false;
    }

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    open fun onReleaseView() {
    }

    /**
     * Searches the activity's whole view hierarchy, not only this fragment's view; the cast to T
     * is unchecked.
     */
    protected fun <T: View> findView(id: Int): T {
        return requireActivity().findViewById<T>(id)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (debugLogging) {
            Log.debug(logTag, "onAttach")
        }
        attachedFragments.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLogging) {
            Log.debug(logTag, "onCreate")
        }
        // Captured once; the host becoming ready later does not change it for this instance.
        ready = isHostReady()
    }

    private fun isHostReady(): Boolean {
        val activity = requireActivity()
        // ReadyActivity is checked first, so an activity of both types reports isReady rather than
        // isTaskReady.
        if (activity is ReadyActivity) {
            return activity.isReady()
        }
        if (activity is BaseActivity<*>) {
            return activity.isTaskReady()
        }
        return true
    }

    /**
     * Returns null when not ready, leaving the fragment without a view; the options menu flag is
     * applied only on the ready path.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (debugLogging) {
            Log.debugFormat(logTag, "onCreateView: myIsReady=%b", ready)
        }
        var result: View? = null
        if (ready) {
            setHasOptionsMenu(optionsMenuEnabled)
            result = createView(inflater, container, savedInstanceState)
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Log.debug(logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) {
            Log.debug(logTag, "onStart")
        }
    }

    override fun onDestroy() {
        if (debugLogging) {
            Log.debugFormat(logTag, "onDestroy: myIsReady=%b", ready)
        }
        // Paired with onCreateView: onReleaseView runs only for instances that took the createView
        // path.
        if (ready) {
            onReleaseView()
        }
        attachedFragments.removeAll()
        super.onDestroy()
    }

    override fun onPause() {
        if (debugLogging) {
            Log.debug(logTag, "onPause")
        }
        super.onPause()
    }

    override fun onStop() {
        if (debugLogging) {
            Log.debug(logTag, "onStop")
        }
        super.onStop()
    }

    override fun onDetach() {
        detachedFragments.dispatch(this)
        detachedFragments.removeAll()
        super.onDetach()
    }

    /**
     * BaseActivity.onCreate removes a kept fragment of this type when this returns false.
     */
    open fun canPop(): Boolean {
        return true
    }

    protected fun finishWithResult(resultCode: Int, intent: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    protected fun getHostIntent(): Intent {
        return requireActivity().intent
    }

    /**
     * Takes effect at the next onCreateView, so call it before the view is created.
     */
    fun setOptionsMenuEnabled(enable: Boolean) {
        optionsMenuEnabled = enable
    }

    protected fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    protected fun setActivityTitle(title: String?) {
        requireActivity().setTitle(title)
    }

    companion object {
        @JvmField
        var debugLogging = false
    }
}
