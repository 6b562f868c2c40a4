// Stand-in for the ad SDK's GDPR consent controller: no consent is needed unless a test sets it.
package ads

import androidx.appcompat.app.AlertDialog
import app.main.MainFragment
import yo.lib.mp.model.YoModel

class GdprControllerImpl : YoModel.AdModel.GdprController {
    var consentNeeded = false

    override fun needsConsent(): Boolean = consentNeeded

    /** The consent form: either answer counts as an answer, so it is not asked again. */
    fun show(fragment: MainFragment) {
        AlertDialog.Builder(fragment.requireActivity())
            .setTitle("Consent")
            .setMessage("Ads may use data about this device.")
            .setPositiveButton("Agree", null)
            .setNegativeButton("Disagree", null)
            .setOnDismissListener { consentNeeded = false }
            .show()
    }
}
