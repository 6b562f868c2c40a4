package alarmclock

import android.content.ContentResolver

/** One alarm of the alarm clock. */
class Alarm(val id: Long, val enabled: Boolean) {
    companion object {
        @JvmStatic
        fun getAlarms(cr: ContentResolver, selection: String?, vararg selectionArgs: String?): List<Alarm> =
            AlarmProvider.queryAlarms(cr, selection, arrayOf(*selectionArgs), null)
    }
}
