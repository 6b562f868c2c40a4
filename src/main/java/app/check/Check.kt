package app.check

import core.AppConfig
import core.Logger
import crash.CrashReporter

/**
 * Assertions. A failed one throws in a debug build; otherwise it is logged and reported, and the
 * caller goes on.
 */
object Check {
    @JvmStatic
    fun notNull(value: Any?, message: String) {
        if (value == null) fail(message)
    }

    @JvmStatic
    fun isNull(value: Any?, message: String) {
        if (value != null) fail(message)
    }

    @JvmStatic
    fun isTrue(condition: Boolean, message: String) {
        if (!condition) fail(message)
    }

    @JvmStatic
    fun isFalse(condition: Boolean, message: String) {
        if (condition) fail(message)
    }

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    /**
     * Only logs.
     */
    @JvmStatic
    fun warnIf(condition: Boolean, message: String) {
        if (condition) Logger.warn(message)
    }

    private fun fail(message: String) {
        val e = IllegalStateException(message)
        if (AppConfig.debug) throw e
        Logger.error("Check failed: $message")
        CrashReporter.report(e)
    }
}
