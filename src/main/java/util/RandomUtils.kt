/*
 * Picks a random array element (an empty array throws) or a range's random float.
 */
package util

import core.FloatRange
import java.util.concurrent.ThreadLocalRandom

object RandomUtils {
    fun <T> pick(array: Array<T>): T = array[ThreadLocalRandom.current().nextInt(array.size)]

    fun randomFloat(range: FloatRange): Float = range.random()
}
