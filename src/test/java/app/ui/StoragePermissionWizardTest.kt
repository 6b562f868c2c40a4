/*
 * Runs StoragePermissionWizard on a set-up MainActivity and checks its dialog, the folder picker
 * flow and the result it reports. setUp boots the model, adds Berlin as home and creates the
 * activity. start builds a wizard on the current MainFragment, stores its result in result and
 * returns the latest AlertDialog. The last test checks OptionAdapter's rows on their own.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import app.boot.Bootstrap
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class StoragePermissionWizardTest {
    private lateinit var activity: MainActivity
    private lateinit var wizard: StoragePermissionWizard
    private var result: StoragePermissionWizard.Result? = null

    @Before
    fun setUp() {
        Bootstrap.check()
        YoModel.locationManager.addFirstAutoDetectedLocation(LocationInfoCollection.get("berlin"))
        YoModel.locationManager.apply()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(mode: PermissionMode): AlertDialog {
        val fragment = activity.currentFragment as MainFragment
        // The wizard uses the fragment's resultController, the same one that a later request in
        // the first test goes through.
        wizard = StoragePermissionWizard(fragment, fragment.resultController)
        wizard.resultEvent.add { result = it }
        wizard.start(mode)
        return ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun pickedFolderInitialisesLandscapeStorage() {
        val dialog = start(PermissionMode.MIGRATION)
        // Migration mode explains the risk and offers the Remind Me Later checkbox, while save
        // mode hides it.
        assertTrue(shadowOf(dialog).message.startsWith("The landscapes, that you have made, could be lost."))
        val checkbox = dialog.findViewById<CheckBox>(R.id.skip_checkbox)
        assertEquals(View.VISIBLE, checkbox.visibility)
        assertEquals("Remind Me Later", checkbox.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // A tree URI for a Landscapes folder on primary storage, returned as the picker's result.
        val uri = "content://com.android.externalstorage.documents/tree/primary%3ALandscapes"
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        idle()
        assertEquals(StoragePermissionWizard.Result.OK, result)
        assertTrue(YoStorage.landscapeStorage.isInitialized())
        // After a folder is granted, the wizard no longer asks to be shown again.
        assertFalse(wizard.isShowAgain)
        // A later request's result, a photo picked, reaches that request alone.
        val fragment = activity.currentFragment as MainFragment
        // A second request through the same controller gets its own result, and the landscape
        // storage URI must still be the folder picked above.
        fragment.resultController.startFor(fragment, Intent(Intent.ACTION_GET_CONTENT))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        idle()
        assertEquals(uri, YoStorage.landscapeStorage.uri)
    }

    @Test
    fun backCancels() {
        val dialog = start(PermissionMode.SAVE_LANDSCAPE)
        assertEquals(View.GONE, dialog.findViewById<CheckBox>(R.id.skip_checkbox).visibility)
        // Backing out of the dialog reports CANCELLED, leaves storage uninitialised and starts no
        // picker.
        dialog.onBackPressed()
        idle()
        assertEquals(StoragePermissionWizard.Result.CANCELLED, result)
        assertFalse(YoStorage.landscapeStorage.isInitialized())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun optionAdapterShowsNames() {
        val items = arrayOf(OptionItem("Celsius", "c"), OptionItem("Fahrenheit", "f"))
        // The adapter shows each OptionItem's name in text1, while getItem returns the whole item,
        // so its id stays available.
        val adapter = OptionAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, items)
        val row = adapter.getView(1, null, ListView(activity)) as TextView
        assertEquals("Fahrenheit", row.text)
        assertEquals("f", adapter.getItem(1)!!.id)
    }
}
