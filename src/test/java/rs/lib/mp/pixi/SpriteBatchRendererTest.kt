/*
 * Tests SpriteBatchRenderer against GlRecorder, a shadow that records GL calls as strings and
 * keeps the last vertex data as shorts. The cases cover quads sharing one draw and the vertex
 * values written. They also cover flushes when the texture, blend, premultiplied flag or clip
 * changes, a full batch of 2048 quads, hidden children and stencil masking. Each test fills the
 * stage, calls drawFrame and reads the recorded calls.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20.*
import android.util.Half
import app.gl.GlRecorder
import core.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class])
class SpriteBatchRendererTest {
    private val stage = Stage()
    private val renderer = MpPixiRenderer().also { it.setSize(800, 600); it.stage = stage }
    private val batch = SpriteBatchRenderer(renderer, NativeBridge())
    private val textureA = Texture("a", 1, 64, 64, GL_LINEAR, GL_RGBA, GL_UNSIGNED_BYTE)
    private val textureB = Texture("b", 2, 64, 64, GL_LINEAR, GL_RGBA, GL_UNSIGNED_BYTE)

    @Before
    fun reset() = GlRecorder.reset()

    /**
     * An untextured quad with corners (0, 0), (10, 0), (10, 20) and (0, 20).
     */
    private fun sprite() = Sprite().also { it.vertices = floatArrayOf(0f, 0f, 10f, 0f, 10f, 20f, 0f, 20f) }

    /**
     * A 16 by 16 region at the corner of a 64 by 64 texture.
     */
    private fun textured(texture: Texture) = TextureSprite(TextureRegion(texture, Rectangle(0f, 0f, 16f, 16f)))

    private fun draws() = GlRecorder.named("drawElements")

    /**
     * Reads short i of the last vertex upload as a half float. The indices used below give 12
     * shorts per corner and 48 per quad: x and y at 0 and 1, u and v at 2 and 3, alpha at 11.
     */
    private fun half(i: Int) = Half.toFloat(GlRecorder.vertexShorts!![i])

    @Test
    fun quadsOfOneTextureShareOneDrawWithTransformedCorners() {
        val group = Container().also { it.x = 100f; it.y = 50f; it.scaleX = 2f }
        group.addChild(sprite().also { it.x = 5f; it.alpha = 0.5f })
        group.addChild(textured(textureA))
        group.addChild(textured(textureA))
        stage.addChild(group)

        batch.drawFrame()
        // Two frames, each one call of 18 indices: three quads of six indices, the untextured
        // sprite included.
        batch.drawFrame()

        assertEquals(listOf("drawElements $GL_TRIANGLES 18", "drawElements $GL_TRIANGLES 18"), draws())
        assertEquals(1, batch.getLastDrawCallCount())
        assertEquals(3, batch.getLastFrameQuadCount())
        // Corner 2 of the sprite, (10, 20): x = 2 * (5 + 10) + 100, y = 20 + 50.
        assertEquals(130f, half(24))
        assertEquals(70f, half(25))
        assertEquals(0.5f, half(11))
        // The second quad's corner 1 reads u = 16 / 64 and, unflipped, v = 1 - 0.
        assertEquals(0.25f, half(48 + 12 + 2))
        assertEquals(1f, half(48 + 12 + 3))
    }

    @Test
    fun aTextureBlendPremultipliedOrClipChangeFlushes() {
        // Scissor y is 600 - 20 - 40 = 540, the clip's bottom edge counted from the bottom of the
        // viewport.
        val clip = Rectangle(10f, 20f, 30f, 40f)
        stage.addChild(textured(textureA))
        stage.addChild(textured(textureB))
        stage.addChild(textured(textureB).also { it.premultiplied = true })
        stage.addChild(textured(textureB).also { it.premultiplied = true; it.clipRect = clip })
        stage.addChild(textured(textureB).also { it.premultiplied = true; it.clipRect = clip; it.blendKey = 1 })
        stage.addChild(sprite().also { it.textureId = 7 })

        batch.drawFrame()

        // Each quad differs from the one before in texture, premultiplied flag, clip or blend key,
        // so all six are drawn separately.
        assertEquals(6, draws().size)
        val alpha = "blendFunc $GL_SRC_ALPHA $GL_ONE_MINUS_SRC_ALPHA"
        val pma = "blendFunc $GL_ONE $GL_ONE_MINUS_SRC_ALPHA"
        // The blend key, not the texture id, picks additive blending.
        assertEquals(listOf(alpha, alpha, pma, pma, "blendFunc $GL_SRC_ALPHA $GL_ONE", alpha), GlRecorder.named("blendFunc"))
        // glScissor counts y from the bottom of the 600 pixel viewport.
        assertEquals(listOf("scissor 10 540 30 40", "scissor 10 540 30 40"), GlRecorder.named("scissor"))
    }

    @Test
    fun fullBatchFlushesAndHiddenChildrenAreSkipped() {
        // 2049 visible quads plus one hidden quad inserted at index 5.
        repeat(2049) { stage.addChild(sprite()) }
        stage.addChildAt(sprite().also { it.isVisible = false }, 5)

        batch.drawFrame()

        // The first draw holds 2048 quads (12288 indices) and the last quad goes into a second
        // draw; the hidden one is counted nowhere.
        assertEquals(listOf("drawElements $GL_TRIANGLES ${6 * 2048}", "drawElements $GL_TRIANGLES 6"), draws())
        assertEquals(2049, batch.getLastFrameQuadCount())
    }

    @Test
    fun maskIsDrawnIntoTheStencilBeforeTheContent() {
        stage.addChild(sprite())
        val masked = Container().also { it.mask = sprite() }
        masked.addChild(textured(textureA))
        stage.addChild(masked)

        batch.drawFrame()

        // Keeps the draw, colorMask, stencilFunc and stencil enable and disable calls, in order.
        val steps = GlRecorder.calls.filter {
            it.startsWith("drawElements") || it.startsWith("colorMask") || it.startsWith("stencilFunc") || it.endsWith(" $GL_STENCIL_TEST")
        }
        // The plain sprite is drawn first. The mask is then drawn under GL_ALWAYS after a
        // colorMask change and with the stencil test on. The content follows under GL_LESS, and
        // the stencil test is switched off last.
        assertEquals(listOf(
            "drawElements $GL_TRIANGLES 6",
            "colorMask false true", "stencilFunc $GL_ALWAYS", "enable $GL_STENCIL_TEST",
            "drawElements $GL_TRIANGLES 6",
            "colorMask true true", "stencilFunc $GL_LESS",
            "drawElements $GL_TRIANGLES 6",
            "disable $GL_STENCIL_TEST",
        ), steps)
        var program = ""
        // Pairs each draw with the last useProgram call issued before it.
        val drawPrograms = GlRecorder.calls.mapNotNull {
            if (it.startsWith("useProgram")) program = it
            if (it.startsWith("drawElements")) program else null
        }
        // Only the mask is drawn with the discard shader.
        assertEquals(drawPrograms[0], drawPrograms[2])
        assertNotEquals(drawPrograms[0], drawPrograms[1])
    }
}
