package platform

import android.app.AlarmManager
import android.content.Context
import android.os.Build

object BuildCheck {
    /**
     * Exact alarms need the user's consent from Android 12 on.
     */
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < 31) return true
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return manager.canScheduleExactAlarms()
    }
}
