package home

import app.model.LandscapeContext
import landscape.Landscape
import landscape.LandscapeView

/**
 * The home landscape. Its controller holds the scene's current state, which scripts put back
 * to idle when they end.
 */
class HomeLandscape(context: LandscapeContext, view: LandscapeView) : Landscape(context, view) {
    private val controller = Controller()

    fun getController(): Controller? = controller

    class Controller {
        var state = IDLE

        fun resetState() {
            state = IDLE
        }
    }

    companion object {
        const val IDLE = 0
    }
}
