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

        fun isNeeded(activity: Activity?): Boolean {
            val uri = YoStorage.landscapeStorage.uri
            if (activity == null || uri == null || GeneralOptions.wasFeatureSeen(FEATURE_ID)) return false
            return activity.contentResolver.persistedUriPermissions.none { it.uri.toString() == uri && it.isWritePermission }
        }
    }
}
