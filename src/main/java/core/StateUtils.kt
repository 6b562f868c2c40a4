package core

/**
 * Directions are 1 and 2; flipDirection turns one into the other and leaves any other value as it is.
 */
object StateUtils {
    fun flipDirection(direction: Int): Int = when (direction) {
        1 -> 2
        2 -> 1
        else -> direction
    }
}
