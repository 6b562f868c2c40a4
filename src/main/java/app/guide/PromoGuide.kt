package app.guide

import app.host.HostContext
import dialogs.CardDialog
import guide.Guide
import guide.GuideController

/**
 * Shows its card. The button calls onAction, any other way out onCancel; then the guide finishes,
 * and onClose runs whenever it ends, shown or not.
 */
abstract class PromoGuide(host: GuideController) : Guide(host) {
    private val card = Card()
    private var dialog: CardDialog? = null

    fun getCard(): Card = card

    class Card {
        private var title: String? = null
        private var text: String? = null
        private var buttonText: String? = null
        private var imageResource = 0
        private var shown = false

        fun setTitle(value: String) {
            title = value
        }

        fun setText(value: String?) {
            text = value
        }

        fun setButtonText(value: String) {
            buttonText = value
        }

        fun setImageResource(value: Int) {
            imageResource = value
        }

        fun isShown(): Boolean = shown

        internal fun show(dialog: CardDialog) {
            dialog.setTitle(title)
            dialog.setDescription(text)
            dialog.setActionText(buttonText)
            dialog.setImage(imageResource)
            dialog.show()
            shown = true
        }
    }

    override fun launch() {
        val context = (host.requireWin() as HostContext).requireContext()
        val dialog = object : CardDialog(context) {
            override fun doDialogDismiss() {
                this@PromoGuide.dialog = null
                if (isActionSelected()) onAction() else onCancel()
                finish()
            }
        }
        this.dialog = dialog
        card.show(dialog)
    }

    override fun doFinish() {
        dialog?.dismiss()
        onClose()
    }

    protected open fun onAction() {
    }

    protected open fun onCancel() {
    }

    protected open fun onClose() {
    }
}
