package math

import kotlin.math.abs
import kotlin.math.roundToInt

object MathUtils {
    /**
     * The nearest whole pixel.
     */
    fun toPixel(value: Double): Int = value.roundToInt()

    /**
     * Equal within 1e-5; NaN equals nothing.
     */
    fun isEqual(a: Float, b: Float): Boolean = abs(a - b) < 1e-5f
}
