/*
 * With bound 2, every draw after the first must differ from the one before, so the 21 results
 * alternate.
 */
package util

import org.junit.Assert.assertNotEquals
import org.junit.Test

class IntRandomTest {
    @Test
    fun lastResultIsNotRepeated() {
        val random = IntRandom(1)
        var last = random.nextInt(2)
        repeat(20) {
            val next = random.nextInt(2)
            assertNotEquals(last, next)
            last = next
        }
    }
}
