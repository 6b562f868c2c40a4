package app.guide

import app.ui.PermissionMode
import app.ui.StoragePermissionWizard
import guide.Guide
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.YoStorage

/**
 * While the user's own landscapes have no storage folder, asks for one through the storage
 * wizard (landscape migration); "Remind Me Later" unchecked stops asking.
 */
class StoragePermissionGuide(host: LandscapeOffers) : Guide(host) {
    override fun launch() {
        val fragment = (host as LandscapeOffers).mainFragment
        val wizard = StoragePermissionWizard(fragment, fragment.resultController)
        wizard.resultEvent.add {
            if (!wizard.isShowAgain) GeneralOptions.markFeatureSeen(FEATURE_ID)
            finish()
        }
        wizard.start(PermissionMode.MIGRATION)
    }

    companion object {
        private const val FEATURE_ID = "storagePermission"

        fun isNeeded(): Boolean = GeneralOptions.wasPhotoLandscapeMade
                && !YoStorage.landscapeStorage.isInitialized()
                && !GeneralOptions.wasFeatureSeen(FEATURE_ID)
    }
}
