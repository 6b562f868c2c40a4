/*
 * Picks a random index of an array; an empty array throws.
 */
package util

object Random {
    fun nextIndex(array: Array<*>): Int = java.util.concurrent.ThreadLocalRandom.current().nextInt(array.size)
}
