/*
 * Checks that an ObservableInt starting at 0 notifies its changed listeners only when setValue
 * stores a different value.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class ObservableIntTest {
    @Test
    fun changedFiresOncePerRealChange() {
        val value = ObservableInt()
        var count = 0
        value.changed.add { count++ }
        value.setValue(0)
        assertEquals("0 is the start value", 0, count)
        value.setValue(5)
        value.setValue(5)
        assertEquals(1, count)
        value.setValue(7)
        assertEquals(2, count)
    }
}
