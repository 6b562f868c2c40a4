package app.alarm

import alarmclock.AlarmProvider
import core.AppContext

/** The alarm clock's alarms by id. */
class AlarmClockModel {
    fun getAlarms(): Map<String, Alarm> =
        AlarmProvider.queryAlarms(AppContext.get().contentResolver, null, null, null)
            .associate { it.id.toString() to Alarm(it.enabled) }

    class Alarm(val isEnabled: Boolean)

    companion object {
        @JvmField
        val instance = AlarmClockModel()
    }
}
