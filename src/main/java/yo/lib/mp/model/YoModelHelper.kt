package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import core.Logger

object YoModelHelper {
    /** Opens the app's page in the store, where the user can update or rate it. */
    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl()))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.warn("No activity for the store page: $e")
        }
    }
}
