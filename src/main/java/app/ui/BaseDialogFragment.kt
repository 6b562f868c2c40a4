/*
 * Dialog fragment base that builds its real dialog only when the hosting activity's startup gate
 * is ready. Otherwise it falls back to the default dialog and dismisses itself in onStart.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import core.Log

abstract class BaseDialogFragment : DialogFragment() {
    private val tag = javaClass.simpleName


    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog
    /**
     * If the host is not ready, the subclass's createDialog is never called.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val isHostReady = isHostReady()
        Log.debug(tag, "onCreateDialog: ready=${isHostReady}")
        if (!isHostReady) {
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        val isHostReady = this.isHostReady()
        if (!isHostReady) {
            dismiss()
        }
    }

    /**
     * Returns false with no activity, gate readiness for a BaseActivity, and true for any other
     * activity.
     */
    private fun isHostReady(): Boolean {
        val activity: FragmentActivity? = this.activity
        if (activity == null) {
            return false
        }
        if (activity is BaseActivity<*>) {
            return activity.isTaskReady()
        }
        return true
    }
}
