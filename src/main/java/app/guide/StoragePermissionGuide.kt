package app.guide

import app.ui.PermissionMode
import app.ui.StoragePermissionWizard
import guide.Guide
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.YoStorage

/**
 * While the user's own landscapes have no storage folder, asks for one through the storage
 * wizard (landscape migration, or the given mode); "Remind Me Later" unchecked stops asking.
 */
open class StoragePermissionGuide(
    host: LandscapeOffers,
    private val mode: PermissionMode = PermissionMode.MIGRATION,
    private val featureId: String = FEATURE_ID,
) : Guide(host) {
    override fun launch() {
        val fragment = (host as LandscapeOffers).mainFragment
        val wizard = StoragePermissionWizard(fragment, fragment.resultController)
        wizard.resultEvent.add {
            if (!wizard.isShowAgain) GeneralOptions.markFeatureSeen(featureId)
            finish()
        }
        wizard.start(mode)
    }

    companion object {
        private const val FEATURE_ID = "storagePermission"

        fun isNeeded(): Boolean = GeneralOptions.wasPhotoLandscapeMade
                && !YoStorage.landscapeStorage.isInitialized()
                && !GeneralOptions.wasFeatureSeen(FEATURE_ID)
    }
}
