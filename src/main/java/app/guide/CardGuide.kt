package app.guide

import app.host.HostContext
import dialogs.CardDialog
import guide.Guide
import guide.GuideController

/**
 * Shows a landscape card. Its action calls showLandscape. When the user closes the card, in
 * either way, dismissed turns true and onDismissed runs; onHide runs whenever the card goes.
 */
abstract class CardGuide(host: GuideController) : Guide(host) {
    private val card = Card()
    private var dialog: CardDialog? = null
    var dismissed = false
        private set

    fun card(): Card = card

    class Card {
        private var label: String? = null
        private var title: String? = null
        private var text: String? = null
        private var description: String? = null
        private var actionText: String? = null
        private var imageResource = 0
        internal var new = true

        fun setLabel(value: String) {
            label = value
        }

        fun setTitle(value: String) {
            title = value
        }

        fun setText(value: String?) {
            text = value
        }

        fun setDescription(value: String) {
            description = value
        }

        fun setActionText(value: String) {
            actionText = value
        }

        fun setImageResource(value: Int) {
            imageResource = value
        }

        /** True until the user has closed the card once. */
        fun isNew(): Boolean = new

        internal fun show(dialog: CardDialog) {
            dialog.setTitle(title)
            dialog.setDescription(text ?: description)
            dialog.setNote(label)
            dialog.setActionText(actionText)
            dialog.setImage(imageResource)
            dialog.show()
        }
    }

    override fun launch() {
        val context = (host.requireWin() as HostContext).requireContext()
        val dialog = object : CardDialog(context) {
            override fun doDialogDismiss() {
                onCardHidden(isActionSelected())
            }
        }
        this.dialog = dialog
        card.show(dialog)
    }

    private fun onCardHidden(actionSelected: Boolean) {
        dialog = null
        // Hidden while running means the user closed it; finish() hides it too.
        if (isRunning) {
            dismissed = true
            if (actionSelected) showLandscape()
            onDismissed()
            card.new = false
        }
        onHide()
    }

    override fun doFinish() {
        dialog?.dismiss()
    }

    protected open fun onDismissed() {
    }

    protected open fun onHide() {
    }

    protected open fun showLandscape() {
    }
}
