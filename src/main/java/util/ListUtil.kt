package util

object ListUtil {
    /**
     * The first item the matcher matches, or null; a null list has none.
     */
    fun <T> find(list: List<T>?, matcher: Matcher<T>): T? {
        if (list == null) return null
        for (item in list) {
            matcher.item = item
            if (matcher.matches()) return item
        }
        return null
    }

    /**
     * find sets item before each matches() call.
     */
    abstract class Matcher<T> {
        var item: T? = null

        abstract fun matches(): Boolean
    }
}
