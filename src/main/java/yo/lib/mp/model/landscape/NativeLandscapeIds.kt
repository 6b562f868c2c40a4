package yo.lib.mp.model.landscape

/** The landscapes that come with the app. */
object NativeLandscapeIds {
    @JvmField
    val IDS: Array<String> = LandscapeInfoCollection.all.filter { it.isNative }.map { it.id }.toTypedArray()
}
