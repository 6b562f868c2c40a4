/*
 * Stores the sound volume in the options file, full volume by default.
 */
package yo.lib.mp.model.options

object SoundOptions {
    /** 0 = sound off, 1 = full. */
    var volume: Float
        get() = prefs.getFloat("sound_volume", 1f)
        set(value) = prefs.edit().putFloat("sound_volume", value).apply()
}
