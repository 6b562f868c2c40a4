package app.window

import android.content.Context
import android.net.Uri
import image.Bitmap
import rs.lib.mp.pixi.BitmapLoader

/**
 * Imports the user's picture for a new landscape.
 */
object ImageImport {
    /**
     * Where the picture comes from: the content or file uri that an image picker or camera gives.
     */
    class ImageSource(val uri: Uri)

    fun load(context: Context, source: ImageSource): Bitmap {
        val bytes = checkNotNull(context.contentResolver.openInputStream(source.uri)).use { it.readBytes() }
        return BitmapLoader.loadBitmap(bytes)
    }
}
