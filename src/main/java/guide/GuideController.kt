package guide

import androidx.appcompat.app.AlertDialog
import app.host.HostContext
import i18n.Localizer
import app.window.DisplayContainer
import yo.lib.mp.model.options.GeneralOptions

/**
 * Runs the main screen's guides, one at a time: a guide started while another runs is dropped,
 * unless it is important, which cancels the running one.
 */
abstract class GuideController(val win: DisplayContainer?) {
    private var currentGuide: Guide? = null

    fun requireWin(): DisplayContainer = checkNotNull(win) { "win is null" }

    fun getCurrentGuide(): Guide? = currentGuide

    fun setCurrentGuide(guide: Guide?) {
        currentGuide = guide
    }

    fun startGuide(guide: Guide) {
        val current = currentGuide
        if (current != null && current.isRunning) {
            if (!guide.isImportant) return
            current.cancel()
            current.dispose()
        }
        currentGuide = guide
        guide.onFinished.add { if (currentGuide === it) currentGuide = null }
        guide.start()
    }

    abstract fun onStart()

    abstract fun showUrgentGuide(): Boolean

    abstract fun showChooser()

    abstract fun showStartGuide(): Boolean

    abstract fun showSessionGuide(): Boolean

    /** The start guides come first; a session guide is offered when none of them is due. */
    protected fun continueGuides() {
        if (showStartGuide()) return
        showSessionGuide()
    }

    protected fun startInspectorTutorial() {
        startGuide(InspectorTutorial(this))
    }

    /** Tells where the weather details are; once read, it is complete for good. */
    private class InspectorTutorial(host: GuideController) : Guide(host) {
        override fun launch() {
            val context = (host.requireWin() as HostContext).requireContext()
            AlertDialog.Builder(context)
                .setTitle(Localizer.translate("Weather details"))
                .setMessage(Localizer.translate("Tap the temperature to see the weather details."))
                .setPositiveButton(Localizer.translate("OK"), null)
                .setOnDismissListener { finish() }
                .show()
            GeneralOptions.isTutorialInspectorComplete = true
        }
    }
}
