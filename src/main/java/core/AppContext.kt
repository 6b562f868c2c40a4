/*
 * Hands out the running application as a Context, and fails with "No application" when there is
 * none.
 */
package core

import android.app.ActivityThread
import android.content.Context

/**
 * Access to the application context.
 */
class AppContext {
    companion object {
        @JvmStatic
        fun get(): Context = checkNotNull(ActivityThread.currentApplication()) { "No application" }
    }
}
