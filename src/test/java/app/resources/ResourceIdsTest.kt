/*
 * Checks that the constants in ColorIds, DimenIds and StringIds equal the generated R ids, and
 * that a string looked up through StringIds resolves to the same text as through R.
 */
package app.resources

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun idConstantsNameTheAppResources() {
        assertEquals(R.color.colorPrimary, ColorIds.colorPrimary)
        assertEquals(R.color.colorAccent, ColorIds.colorAccent)
        assertEquals(R.dimen.marginSize, DimenIds.marginSize)
        assertEquals(R.string.titleText, StringIds.titleText)
        assertEquals(R.string.subtitleText, StringIds.subtitleText)
        val context = RuntimeEnvironment.getApplication()
        assertEquals(context.getString(R.string.subtitleText), context.getString(StringIds.subtitleText))
    }
}
