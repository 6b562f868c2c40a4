package registry

/**
 * Services that may be registered at start. No network logger is registered in this build.
 */
object Registry {
    interface NetLoggerClient {
        fun flush()
    }

    fun getNetLoggerClient(): NetLoggerClient? = null
}
