package app.guide

import android.app.Activity
import app.ui.PermissionMode
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.YoStorage

/**
 * When the landscape folder's access was lost, asks for it again through the storage wizard
 * (restoration); "Remind Me Later" unchecked stops asking.
 */
class StorageAccessGuide(host: LandscapeOffers) : StoragePermissionGuide(host, PermissionMode.RESTORATION, FEATURE_ID) {
    companion object {
        private const val FEATURE_ID = "storageAccess"

        fun isNeeded(activity: Activity?): Boolean = activity != null && YoStorage.landscapeStorage.uri != null
                && !GeneralOptions.wasFeatureSeen(FEATURE_ID) && !YoStorage.landscapeStorage.isInitialized()
    }
}
