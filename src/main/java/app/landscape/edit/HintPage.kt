package app.landscape.edit

import i18n.Localizer

/**
 * Tells the user what comes next while it is shown. The hint is shown on the window's thread, so
 * it comes after what the page left behind posts there.
 */
class HintPage : EditStep() {
    override fun onStart() {
        host.window.threadController.post {
            if (!isRunning()) return@post
            host.messageLabel.getLabel().setText(Localizer.translate("Next, arrange the landscape on the screen"))
            host.messageLabel.isVisible = true
        }
    }

    override fun onStop() {
        host.messageLabel.isVisible = false
    }
}
