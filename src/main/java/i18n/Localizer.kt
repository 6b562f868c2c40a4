package i18n

import java.util.Locale

/**
 * Looks up the UI text for an English key. No translations ship, so a key comes back as itself.
 */
object Localizer {
    @JvmStatic
    fun translate(key: String): String = key

    /**
     * Translates the pattern, then puts args[i] in place of each {i}.
     */
    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        var s = translate(pattern)
        for (i in args.indices) {
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    /**
     * The current locale, such as "en_US".
     */
    @JvmStatic
    fun getCurrentLocale(): String? = Locale.getDefault().toString()

    /**
     * The language part of a locale string: "ru" for "ru_RU".
     */
    @JvmStatic
    fun getLanguageCode(locale: String): String = locale.substringBefore('_').substringBefore('-')

    @JvmStatic
    fun isRussianLocale(): Boolean = getLanguageCode(getCurrentLocale() ?: "").lowercase(Locale.ROOT) == "ru"
}
