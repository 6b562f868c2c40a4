/*
 * Each method formats or routes a message and passes it on to Logger at info, debug or error
 * level.
 */
package core

/**
 * Tagged logging for the activity and fragment classes; it writes through Logger.
 */
object Log {
    @JvmStatic
    fun i(tag: String, message: String) {
        Logger.i(tag, message)
    }

    @JvmStatic
    fun info(message: String) {
        Logger.info(message)
    }

    @JvmStatic
    fun debug(tag: String?, message: String) {
        // A null tag logs under Logger's "App" tag.
        if (tag == null) Logger.debug(message) else Logger.debug(tag, message)
    }

    @JvmStatic
    fun debugFormat(tag: String?, format: String, vararg args: Any?) {
        // String.format uses the default locale here.
        debug(tag, String.format(format, *args))
    }

    @JvmStatic
    fun infof(tag: String, format: String, vararg args: Any?) {
        Logger.i(tag, String.format(format, *args))
    }

    @JvmStatic
    fun error(t: Throwable) {
        // The whole stack trace goes out as one error message.
        Logger.error(android.util.Log.getStackTraceString(t))
    }
}
