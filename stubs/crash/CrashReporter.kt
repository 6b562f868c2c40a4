// Stand-in for the crash-reporting service: it logs each report and key, and keeps them in memory.
package crash

object CrashReporter {
    @JvmField
    val reports = ArrayList<Throwable>()

    @JvmField
    val keys = LinkedHashMap<String, Any?>()

    @JvmStatic
    fun report(e: Throwable) {
        reports.add(e)
        android.util.Log.w("CrashReporter", "report, keys=$keys", e)
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        keys[key] = value
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        keys[key] = value
    }
}
