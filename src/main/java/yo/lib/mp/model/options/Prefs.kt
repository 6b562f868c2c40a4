/*
 * Shared helpers over the "options" preferences file used by the option objects.
 */
package yo.lib.mp.model.options

import android.content.Context
import android.content.SharedPreferences
import core.AppContext

/** The options file; values persist across starts. */
internal val prefs: SharedPreferences
    get() = AppContext.get().getSharedPreferences("options", Context.MODE_PRIVATE)

/**
 * Missing keys return the given default: false, or 0 for numbers.
 */
internal fun flag(key: String, default: Boolean = false) = prefs.getBoolean(key, default)

/**
 * apply() updates the in-memory value at once and writes to disk asynchronously.
 */
internal fun setFlag(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

internal fun number(key: String, default: Long = 0L) = prefs.getLong(key, default)

internal fun setNumber(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
