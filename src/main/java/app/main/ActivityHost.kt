package app.main

import android.app.Activity
import guide.GuideController

/**
 * What the notification handler and launch analytics reach of the main screen.
 */
interface ActivityHost {
    fun getActivity(): Activity?

    fun getMainController(): MainController

    /** The main screen's controllers. */
    interface MainController {
        fun getGuideController(): GuideController
    }
}
