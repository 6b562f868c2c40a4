/*
 * Tests how VertexBuffer uploads vertices and sets attribute pointers from its component counts,
 * read from GlRecorder's lines. The array buffer is generated on the first draw and reused, while
 * vertex data is uploaded again on every draw. Indices given to setIndices are uploaded once into
 * an element buffer that the first drawElements creates, including when drawArrays has already
 * run.
 */
package app.gl

import android.opengl.GLES20.*
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class])
class VertexBufferTest {
    @Before
    fun reset() = GlRecorder.reset()

    @Test
    fun firstDrawCreatesTheBufferAndLaterDrawsUploadAgain() {
        val buffer = VertexBuffer<FloatArray>()
        // Attribute indices follow the add order: attribute 0 has 3 components and attribute 1 has
        // 2.
        buffer.getComponentCounts().add(3)
        buffer.getComponentCounts().add(2)

        buffer.drawArrays(FloatArray(20), 4)
        // The id comes from the gen line because the counter is not reset between tests. drop(1)
        // skips that gen line, and 20 floats of 4 bytes give the 80-byte upload.
        val id = GlRecorder.named("genBuffer").single().substringAfter(' ')
        // Stride 5 floats = 20 bytes; attribute 1 starts after 3 floats.
        assertEquals(listOf(
            "bindBuffer $GL_ARRAY_BUFFER $id", "bufferData $GL_ARRAY_BUFFER 80",
            "attrib 0 3 $GL_FLOAT 20 0", "attrib 1 2 $GL_FLOAT 20 12",
            "drawArrays $GL_TRIANGLE_STRIP 4", "bindBuffer $GL_ARRAY_BUFFER 0",
        ), GlRecorder.calls.drop(1))

        // The second draw reuses the buffer: it makes no new genBuffer but uploads the data again.
        GlRecorder.reset()
        buffer.drawArrays(FloatArray(20), 4)
        assertEquals(listOf("bufferData $GL_ARRAY_BUFFER 80"), GlRecorder.named("bufferData"))
        assertEquals(emptyList<String>(), GlRecorder.named("genBuffer"))
    }

    @Test
    fun storedIndicesAreUploadedOnceAndThenOnlyBound() {
        val buffer = VertexBuffer<ShortArray>(2)
        buffer.getComponentCounts().add(4)
        buffer.setIndices(shortArrayOf(0, 1, 2))

        // 8 shorts of 2 bytes give the 16-byte vertex upload, and the 3 stored indices give the
        // 6-byte element upload.
        buffer.drawElements(ShortArray(8), null, GL_TRIANGLES)
        assertEquals(listOf("bufferData $GL_ARRAY_BUFFER 16", "bufferData $GL_ELEMENT_ARRAY_BUFFER 6"), GlRecorder.named("bufferData"))
        // Half floats: 4 components of 2 bytes.
        assertEquals(listOf("attrib 0 4 36193 8 0"), GlRecorder.named("attrib"))

        GlRecorder.reset()
        buffer.drawElements(ShortArray(8), null, GL_TRIANGLES)
        assertEquals(listOf("bufferData $GL_ARRAY_BUFFER 16"), GlRecorder.named("bufferData"))
        // With null as its second argument, the draw uses the 3 indices given to setIndices; they
        // are bound again, not uploaded again.
        assertEquals(listOf("drawElements $GL_TRIANGLES 3"), GlRecorder.named("drawElements"))
    }

    @Test
    fun drawElementsAfterDrawArraysMakesItsIndexBuffer() {
        val buffer = VertexBuffer<ShortArray>(2)
        buffer.getComponentCounts().add(4)
        buffer.setIndices(shortArrayOf(0, 1, 2))
        buffer.drawArrays(ShortArray(8), 4)
        GlRecorder.reset()

        buffer.drawElements(ShortArray(8), null, GL_TRIANGLES)
        // drawArrays made no index buffer, so this first drawElements generates one, binds it and
        // uploads the indices after the vertices.
        val id = GlRecorder.named("genBuffer").single().substringAfter(' ')
        assertEquals(listOf("bindBuffer $GL_ELEMENT_ARRAY_BUFFER $id"), GlRecorder.named("bindBuffer $GL_ELEMENT_ARRAY_BUFFER").take(1))
        assertEquals("bufferData $GL_ELEMENT_ARRAY_BUFFER 6", GlRecorder.named("bufferData").last())
    }
}
