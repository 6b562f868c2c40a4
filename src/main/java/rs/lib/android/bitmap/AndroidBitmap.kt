/*
 * Decodes image bytes with BitmapFactory and serves them through the Bitmap base type as a size,
 * one byte per pixel, or re-encoded data. load must run first: until then width and height read 0,
 * getPixels returns null and toByteArray fails its null check. The format detected at load is
 * reused when encoding.
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import image.Bitmap
import java.io.ByteArrayOutputStream

/**
 * A bitmap decoded by Android's BitmapFactory.
 */
class AndroidBitmap : Bitmap() {
    var native: android.graphics.Bitmap? = null
        private set
    private var format = android.graphics.Bitmap.CompressFormat.PNG

    /** Decodes PNG or JPEG data, keeping every sampleSize-th pixel in each direction. */
    fun load(fileData: ByteArray, sampleSize: Int) {
        val options = BitmapFactory.Options()
        // A sampleSize of 2 halves each side, e.g. 800x600 decodes to 400x300.
        options.inSampleSize = sampleSize
        // decodeByteArray returns null for unreadable data, leaving native null.
        native = BitmapFactory.decodeByteArray(fileData, 0, fileData.size, options)
        // JPEG data starts with FF D8.
        val jpeg = fileData.size > 1 && fileData[0] == 0xFF.toByte() && fileData[1] == 0xD8.toByte()
        format = if (jpeg) android.graphics.Bitmap.CompressFormat.JPEG else android.graphics.Bitmap.CompressFormat.PNG
    }

    override fun getWidth(): Int = native?.width ?: 0

    override fun getHeight(): Int = native?.height ?: 0

    override fun getPixels(): ByteArray? {
        val bitmap = native ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Each byte is bits 16 to 23 of the ARGB int, the red channel; e.g. 0xFF336699 gives 0x33.
        return ByteArray(pixels.size) { (pixels[it] shr 16).toByte() }
    }

    override fun toByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
        checkNotNull(native).compress(format, 90, out)
        return out.toByteArray()
    }
}
