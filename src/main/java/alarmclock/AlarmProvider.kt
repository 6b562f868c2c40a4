package alarmclock

import android.content.ContentResolver
import android.net.Uri

/** The alarm clock's alarms, read through the content resolver from its provider's table. */
object AlarmProvider {
    @JvmField
    val CONTENT_URI: Uri = Uri.parse("content://yo.app.alarmclock/alarms")

    /** The alarms' rows; none when no alarm provider answers. */
    @JvmStatic
    fun queryAlarms(cr: ContentResolver, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): List<Alarm> {
        val cursor = cr.query(CONTENT_URI, arrayOf("_id", "enabled"), selection, selectionArgs, sortOrder) ?: return emptyList()
        return cursor.use {
            val alarms = ArrayList<Alarm>()
            while (it.moveToNext()) alarms.add(Alarm(it.getLong(0), it.getInt(1) != 0))
            alarms
        }
    }
}
