/*
 * Encodes a blank 8 by 6 ARGB PNG with ImageIO and checks that BitmapLoader.loadBitmap decodes it
 * at full size and, with sample size 2, at 4 by 3.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BitmapLoaderTest {
    @Test
    fun decodesAPngToItsSizeOrHalfWithSampleSize2() {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", out)
        val png = out.toByteArray()

        val full = BitmapLoader.loadBitmap(png)
        val half = BitmapLoader.loadBitmap(png, 2)

        assertEquals(listOf(8, 6, 4, 3), listOf(full.getWidth(), full.getHeight(), half.getWidth(), half.getHeight()))
    }
}
