/*
 * Checks that Localizer.format puts its argument in place of {0}, including a string passed
 * through Localizer.translate.
 */
package i18n

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizerTest {
    @Test
    fun formatFillsPlaceholders() {
        assertEquals("Sale! 30% off", Localizer.format("Sale! {0}% off", "" + 30))
        assertEquals("Open Notification Settings", Localizer.format("Open {0}", Localizer.translate("Notification Settings")))
    }
}
