/*
 * Verifies that failed Check calls reach CrashReporter with their messages, in call order, while a
 * passing check reports nothing and the caller keeps running. The shared report list is cleared
 * first.
 */
package app.check

import crash.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckTest {
    @Test
    fun failedCheckIsReportedAndCallerGoesOn() {
        CrashReporter.reports.clear()
        Check.notNull("x", "not reported")
        Check.notNull(null, "Activity null")
        Check.isFalse(true, "Already started")
        assertEquals(listOf("Activity null", "Already started"), CrashReporter.reports.map { it.message })
    }
}
