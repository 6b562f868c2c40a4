/*
 * The card's view is built from the layout only when show runs, so the setters take effect on the
 * next show. A null text or an image of 0 hides its view. Any dismissal, whether by button, cancel
 * or dismiss(), drops the held dialog and calls doDialogDismiss.
 */
package dialogs

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import yo.app.R

/**
 * A card with an image, a title, a description, a note and one action button. It records whether
 * it was seen and whether its action was chosen; doDialogDismiss runs once it is gone.
 */
open class CardDialog(private val context: Context) {
    private var title: String? = null
    private var description: CharSequence? = null
    private var note: String? = null
    private var actionText: String? = null
    private var image = 0
    private var dialog: AlertDialog? = null
    private var seen = false
    private var actionSelected = false

    fun setTitle(value: String?) {
        title = value
    }

    fun setDescription(value: CharSequence?) {
        description = value
    }

    fun setNote(value: String?) {
        note = value
    }

    fun setActionText(value: String?) {
        actionText = value
    }

    fun setImage(@DrawableRes value: Int) {
        image = value
    }

    /**
     * show sets this and nothing clears it, so it stays true after the dialog closes.
     */
    fun isSeen(): Boolean = seen

    /**
     * Only the button sets this; cancelling the dialog leaves it false.
     */
    fun isActionSelected(): Boolean = actionSelected

    fun show() {
        val view = View.inflate(context, R.layout.card_dialog, null)
        val imageView = view.findViewById<ImageView>(R.id.image)
        // An image of 0 means none was set, so the image view is hidden.
        if (image != 0) imageView.setImageResource(image) else imageView.visibility = View.GONE
        setText(view.findViewById(R.id.title), title)
        setText(view.findViewById(R.id.description), description)
        setText(view.findViewById(R.id.note), note)
        val button = view.findViewById<Button>(R.id.button)
        setText(button, actionText)
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(true).create()
        button.setOnClickListener {
            // Set before dismissing, so doDialogDismiss already sees the action as chosen.
            actionSelected = true
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            // Dropped first, so a later dismiss() call does nothing.
            this.dialog = null
            doDialogDismiss()
        }
        this.dialog = dialog
        dialog.show()
        seen = true
    }

    fun dismiss() {
        // Does nothing when no dialog is showing.
        dialog?.dismiss()
    }

    protected open fun doDialogDismiss() {
    }

    private fun setText(view: TextView, text: CharSequence?) {
        view.text = text
        // A null text hides the view.
        view.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
