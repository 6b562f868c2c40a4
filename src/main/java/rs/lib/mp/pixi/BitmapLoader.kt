/*
 * Builds a bitmap from raw image file bytes by loading them, with the given sample size, into a
 * new AndroidBitmap.
 */
package rs.lib.mp.pixi

import image.Bitmap
import rs.lib.android.bitmap.AndroidBitmap

object BitmapLoader {
    fun loadBitmap(fileData: ByteArray, sampleSize: Int = 1): Bitmap {
        val bm = AndroidBitmap()
        bm.load(fileData, sampleSize)
        return bm
    }
}
