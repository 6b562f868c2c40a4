// Stand-in for the analytics service: it logs each event and property, and keeps them in memory.
package app.analytics

object Analytics {
    class LoggedEvent(val name: String, val params: Map<out String?, String?>?)

    @JvmField
    val events = ArrayList<LoggedEvent>()

    @JvmField
    val properties = LinkedHashMap<String, String?>()

    @JvmStatic
    fun logEvent(name: String, params: Map<out String?, String?>?) {
        events.add(LoggedEvent(name, params?.toMap()))
        android.util.Log.i("Analytics", "$name $params")
    }

    @JvmStatic
    fun setProperty(name: String, value: String?) {
        properties[name] = value
    }
}
