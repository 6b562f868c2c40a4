package core

import java.util.concurrent.ThreadLocalRandom

class FloatRange(val min: Float, val max: Float) {
    /**
     * A uniform value in [min, max).
     */
    fun random(): Float = min + ThreadLocalRandom.current().nextFloat() * (max - min)
}
