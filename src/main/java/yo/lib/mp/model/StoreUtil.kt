package yo.lib.mp.model

import core.AppContext

object StoreUtil {
    /** The app's page in the store of this build. */
    @JvmStatic
    fun getProductPageUrl(): String = YoModel.store.productPageUrl + AppContext.get().packageName
}
