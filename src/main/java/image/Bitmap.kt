package image

/**
 * A decoded image.
 */
abstract class Bitmap {
    abstract fun getWidth(): Int

    abstract fun getHeight(): Int

    /** One byte per pixel, row by row: the pixel's gray level (red channel); null when empty. */
    abstract fun getPixels(): ByteArray?

    /** The image encoded in the format it was loaded from. */
    abstract fun toByteArray(): ByteArray
}
