/*
 * Shows a TextInputDialog's AlertDialog on a plain activity and checks how its buttons reach
 * onConfirmCallback and onCancelCallback. show builds the dialog with fixed labels and an optional
 * starting text, then idles the looper so the dialog's setup has run. confirmed and cancelled
 * record what the callbacks received.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TextInputDialogTest {
    private var confirmed: String? = null
    private var cancelled = false

    private fun show(text: String?, flags: Int): AlertDialog {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = TextInputDialog(activity)
        dialog.onConfirmCallback = { confirmed = it }
        dialog.onCancelCallback = { cancelled = true }
        val alert = dialog.buildDialog("Name", "Landscape name", text, flags)
        alert.show()
        idle()
        return alert
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun okConfirmsTrimmedEntryAndStaysOpenWhileEmpty() {
        val dialog = show("Old", 0)
        val input = dialog.findViewById<EditText>(R.id.text_input)
        // The starting text Old puts the cursor after its third character, at the end.
        assertEquals(3, input.selectionStart)
        // An entry of only spaces trims to empty, so OK keeps the dialog open and confirms
        // nothing.
        input.setText("   ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dialog.isShowing)
        assertNull(confirmed)
        input.setText("  Garden ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Garden", confirmed)
        assertFalse(dialog.isShowing)
        assertFalse(cancelled)
    }

    @Test
    fun cancelButtonCancels() {
        val dialog = show(null, 0)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(cancelled)
        assertNull(confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun flag0x10ShowsOnlyNext() {
        // Flag 0x10 relabels the positive button Next and hides the negative one.
        val dialog = show(null, 0x10)
        assertEquals("Next", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }
}
