package time

object TimeUtil {
    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * 0 (or less) stands for "never".
     */
    fun isUnset(timestamp: Long): Boolean = timestamp <= 0L
}
