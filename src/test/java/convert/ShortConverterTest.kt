/*
 * Checks ShortConverter.toHalfFloat against known IEEE 754 half-precision bit patterns.
 */
package convert

import org.junit.Assert.assertEquals
import org.junit.Test

class ShortConverterTest {
    /**
     * Masks to 16 bits so a negative short, sign-extended by toInt, compares equal to an unsigned
     * hex literal such as 0xC000.
     */
    private fun bits(v: Float) = ShortConverter.toHalfFloat(v).toInt() and 0xFFFF

    @Test
    fun givesHalfFloatBits() {
        assertEquals(0x3C00, bits(1.0f))
        assertEquals(0xC000, bits(-2.0f))
        assertEquals(0x3555, bits(1f / 3f))
        // Subnormal, overflow to infinity, and a tie rounded to even.
        assertEquals(0x0001, bits(5.9604645e-8f))
        assertEquals(0x7C00, bits(70000f))
        // 1 + 1/2048 lies halfway between 1.0 and the next half, 1 + 1/1024; the tie goes to the
        // even mantissa, 0x3C00.
        assertEquals(0x3C00, bits(1f + 1f / 2048f))
    }
}
