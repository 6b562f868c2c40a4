package app.landscape.edit

import i18n.Localizer

/**
 * Tells the user what comes next while it is shown.
 */
class HintPage : EditStep() {
    override fun onStart() {
        host.messageLabel.getLabel().setText(Localizer.translate("Next, arrange the landscape on the screen"))
        host.messageLabel.isVisible = true
    }

    override fun onStop() {
        host.messageLabel.isVisible = false
    }
}
