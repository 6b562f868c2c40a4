package core

/**
 * The app's logger. Every message goes to android.util.Log under the tag "App", or under the
 * caller's tag.
 */
object Logger {
    private const val TAG = "App"

    @JvmStatic
    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    @JvmStatic
    fun info(message: String) {
        android.util.Log.i(TAG, message)
    }

    @JvmStatic
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    @JvmStatic
    fun warn(message: String) {
        android.util.Log.w(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        android.util.Log.e(TAG, message)
    }
}
