package convert

object ShortConverter {
    /**
     * The IEEE 754 half-precision bits of v, rounded to nearest even: 0x3C00 for 1.0.
     */
    fun toHalfFloat(v: Float): Short {
        val bits = java.lang.Float.floatToRawIntBits(v)
        val sign = (bits ushr 16) and 0x8000
        val exp = (bits ushr 23) and 0xFF
        val mantissa = bits and 0x7FFFFF
        // Infinity stays infinity, NaN stays a (quiet) NaN.
        if (exp == 0xFF) return (sign or 0x7C00 or (if (mantissa != 0) 0x200 else 0)).toShort()
        val e = exp - 127 + 15
        if (e >= 0x1F) return (sign or 0x7C00).toShort()
        val m: Int
        val shift: Int
        var h: Int
        if (e <= 0) {
            // A subnormal half, or zero when too small.
            if (e < -10) return sign.toShort()
            m = mantissa or 0x800000
            shift = 14 - e
            h = m ushr shift
        } else {
            m = mantissa
            shift = 13
            h = (e shl 10) or (m ushr shift)
        }
        val rest = m and ((1 shl shift) - 1)
        val half = 1 shl (shift - 1)
        // A carry out of the mantissa raises the exponent, up to infinity.
        if (rest > half || (rest == half && (h and 1) != 0)) h++
        return (sign or h).toShort()
    }
}
