/*
 * Builds an AlertDialog with one text field and reports the trimmed entry through callback fields.
 * The positive button gets its real click handler in the show listener, so it only confirms and
 * dismisses for non-blank text. A TextWatcher enables the button while the field is non-empty. A
 * flag bit picks between a lone "Next" button and an "Ok"/"Cancel" pair, and focus changes show or
 * hide the soft keyboard.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import i18n.Localizer
import yo.app.R

class TextInputDialog(private val activity: Activity) {
        @JvmField
        var onConfirmCallback: ((String) -> Unit)? = null
        @JvmField
        var onCancelCallback: (() -> Unit)? = null
        @JvmField
        var onDismissCallback: (() -> Unit)? = null

        /**
         * Pre-fills text and puts the cursor at its end. The callbacks are read when each event
         * fires, so they can be assigned after buildDialog returns.
         */
        fun buildDialog(title: String, hint: String, text: String?, flags: Int): AlertDialog {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(title)
                val inflater = LayoutInflater.from(activity)
                val view: View = inflater.inflate(R.layout.input_text_dialog, null)
                val input: EditText = view.findViewById(R.id.text_input)
                input.hint = hint
                input.setText(text)
                if (text != null && text.isNotEmpty()) {
                        input.setSelection(text.length)
                }
                builder.setView(view)

                val dialog = builder.create()
                // Fires on every dismissal, including after a confirm, so it runs after
                // onConfirmCallback on that path.
                dialog.setOnDismissListener { onDismissCallback?.invoke() }
                // With this bit set there is only a positive "Next" button and no negative button;
                // the dialog can still be cancelled.
                when (flags and 0x00000010) {
                        0x00000010 -> {
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Next")) { _, _ -> }
                        }
                        else -> {
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("Ok")) { _, _ -> }
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Cancel")) { _, _ -> onCancelCallback?.invoke() }
                        }
                }
                // Back press or an outside touch reports cancel; the Cancel button reports it
                // through its own handler.
                dialog.setOnCancelListener {
                        onCancelCallback?.invoke()
                }
                // Buttons exist only once the dialog is shown. Setting a View click listener here
                // replaces the handler added by setButton, so a click no longer dismisses on its
                // own.
                dialog.setOnShowListener {
                        val positiveButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        positiveButton.setOnClickListener {
                                val t = input.text.toString()
                                // Strips characters at or below space from both ends, so " ab "
                                // becomes "ab". A blank entry becomes empty and the click is
                                // ignored.
                                val s = if (TextUtils.isEmpty(t)) t else t.trim { it <= ' ' }

                                if (s.isNotEmpty()) {
                                        // user entry accepted
                                        onConfirmCallback?.invoke(s)
                                        dialog.dismiss()
                                }
                        }
                        // Enables the button on any non-empty raw text, so whitespace-only input
                        // leaves it enabled but clicking does nothing.
                        input.addTextChangedListener(ButtonEnabler(positiveButton))
                        val imm = positiveButton.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(input, 0)
                }
                // Posted so the keyboard call runs after the focus change completes.
                input.setOnFocusChangeListener { view1: android.view.View, hasFocus: Boolean ->
                        view1.post {
                                applyKeyboard(hasFocus, view1)
                        }
                }
                input.requestFocus()

                return dialog
        }

        private fun applyKeyboard(show: Boolean, view: View) {
                val service = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                val inputMethodManager = service as InputMethodManager

                if (show) {
                        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
        }

        private class ButtonEnabler(private val button: Button) : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val isEnabled = s != null && s.isNotEmpty()
                        button.isEnabled = isEnabled
                }

                override fun afterTextChanged(s: Editable?) {}
        }
}
