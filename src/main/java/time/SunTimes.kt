package time

object SunTimes {
    /**
     * The current time, in GMT ms, for sun-position checks.
     */
    fun now(): Long = System.currentTimeMillis()
}
