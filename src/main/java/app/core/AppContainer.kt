package app.core

import yo.lib.mp.model.YoModel

/** Holds the app's model and its background service. */
class AppContainer {
    val model = YoModel

    /** The background service, while one runs; it refreshes when settings it depends on change. */
    var service: Service? = null

    interface Service {
        fun refresh()
    }

    companion object {
        @JvmStatic
        val instance = AppContainer()
    }
}
