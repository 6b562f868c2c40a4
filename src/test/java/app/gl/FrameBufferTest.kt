/*
 * Exercises FrameBuffer attachments on a 300 x 200 buffer, with GL calls taken by GlRecorder. A
 * texture whose size differs from the buffer's is refused. Ownership travels with a texture
 * through swaps, and it decides which textures resize2 and release act on.
 */
package app.gl

import android.opengl.GLES20.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class])
class FrameBufferTest {
    /**
     * The maximum of 1024 is the limit that resize2 clamps each side to in the ownership test.
     */
    private val renderer = MpPixiRenderer().also { it.maxTextureSize = 1024 }
    private val buffer = FrameBuffer(renderer, 300, 200)

    /**
     * Builds a texture outside the buffer, so the buffer did not create it.
     */
    private fun texture(width: Int, height: Int) = Texture("t", 99, width, height, GL_LINEAR, GL_RGBA, GL_UNSIGNED_BYTE)

    private fun size(t: Texture?) = "${t!!.getWidth()}x${t.getHeight()}"

    @Test
    fun attachmentsMustHaveTheBufferSize() {
        buffer.createColorAttachment(0, GL_LINEAR, GL_RGBA, GL_UNSIGNED_BYTE)
        val outside = texture(300, 200)
        buffer.attachTexture(1, outside, true)
        buffer.attachTexture(2, texture(64, 64), true)

        assertEquals("300x200", size(buffer.getAttachment(0)))
        assertSame(outside, buffer.getAttachment(1))
        // 64 x 64 differs from the buffer's 300 x 200, so the attach is refused and slot 2 stays
        // empty.
        assertNull(buffer.getAttachment(2))
    }

    @Test
    fun ownershipMovesWithSwapsAndDecidesResizeAndRelease() {
        buffer.createColorAttachment(0, GL_LINEAR, GL_RGBA, GL_UNSIGNED_BYTE)
        val owned = buffer.getAttachment(0)!!
        val outside = texture(300, 200)
        buffer.attachTexture(1, outside, false)

        buffer.swapAttachments(0, 1)
        // Each side is clamped to the renderer's maximum on its own.
        buffer.resize2(2000, 100)
        // Release frees only the created texture, which is now in slot 1, so it is no longer
        // ready.
        buffer.release()

        assertSame(outside, buffer.getAttachment(0))
        assertSame(owned, buffer.getAttachment(1))
        // 2000 is clamped to 1024, and 100 is kept because it is below the limit; the outside
        // texture keeps 300 x 200 because resize2 skipped it.
        assertEquals("1024x100", size(owned))
        assertEquals("300x200", size(outside))
        assertFalse(owned.isReady())
        assertTrue(outside.isReady())
    }
}
