/*
 * Uploads interleaved vertex data and optional 16-bit indices into GL buffer objects and draws
 * them. T must match elementSize: ByteArray for 1, ShortArray for 2, FloatArray for 4, or the cast
 * in uploadVertices throws. Buffers are created on the first draw, and the attribute layout comes
 * from componentCounts, which callers fill through getComponentCounts. Each draw enables
 * attributes 0 to n-1, draws, then disables them and unbinds the buffers, so no state leaks to
 * other draws.
 */
package app.gl

import android.opengl.GLES20.*

import java.nio.ByteBuffer

import rs.lib.android.RsAndroidNative

/**
 * elementSize is the size in bytes of one vertex component.
 */
class VertexBuffer<T> (private val elementSize: Int) {
    private var vertexBufferId = 0

    private var indexBufferId = 0

    private var data: T? = null
    private var indices: ShortArray? = null
    private var indicesChanged = false

    /**
     * Entry i is the component count of attribute i, e.g. [2, 2] for a 2D position followed by a
     * texture coordinate.
     */
    private val componentCounts = mutableListOf<Int>()

    // The element size in bytes selects the vertex attribute type
    private val glType = when (elementSize) {
        1 -> GlUtils.getTypeUnsignedByte()
        2 -> GlUtils.getTypeHalfFloat()
        else -> GlUtils.getTypeFloat()
    }

    constructor() : this(4)


    /**
     * An index buffer is generated only when indexData is given, which drawArrays never does.
     */
    private fun initBuffers(vertexData: T, indexData: ShortArray?) {
        val ids = IntArray(1)
        glGenBuffers(1, ids, 0)
        vertexBufferId = ids[0]
        uploadVertices(vertexData)
        if (indexData != null) {
            glGenBuffers(1, ids, 0)
            indexBufferId = ids[0]
            uploadIndices(indexData)
        }
    }

    /**
     * Stride is the total component count times elementSize and each offset is the sum of earlier
     * counts times elementSize. For [2, 2] floats the stride is 16, attribute 0 starts at 0 and
     * attribute 1 at 8.
     */
    private fun setupAttributes() {
        var N = 0
        componentCounts.forEach { item -> N += item }
        var offset = 0
        for (i in componentCounts.indices) {
            glEnableVertexAttribArray(i)
            glVertexAttribPointer(
                i, componentCounts[i], glType, false,
                N * elementSize, offset * elementSize
            )
            offset += componentCounts[i]
        }
    }

    /**
     * The byte length is twice the count since each index is a short.
     */
    private fun uploadIndices(indexData: ShortArray) {
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId)
        RsAndroidNative.glBufferDataS(GL_ELEMENT_ARRAY_BUFFER, (indexData.size * 2).toLong(), indexData, GL_STATIC_DRAW)
    }

    /**
     * Binds first so the upload goes into this object; byte lengths are the array size times
     * elementSize.
     */
    private fun uploadVertices(vertexData: T) {
        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId)
        when (elementSize) {
            1 -> {
                val array = vertexData as ByteArray
                glBufferData(GL_ARRAY_BUFFER, array.size, ByteBuffer.wrap(array), GL_STATIC_DRAW)
            }
            2 -> {
                val array = vertexData as ShortArray
                RsAndroidNative.glBufferDataS(GL_ARRAY_BUFFER, (array.size * 2).toLong(), array, GL_STATIC_DRAW)
            }
            4 -> {
                val array = vertexData as FloatArray
                RsAndroidNative.glBufferDataF(GL_ARRAY_BUFFER, (array.size * 4).toLong(), array, GL_STATIC_DRAW)
            }
        }
    }

    /**
     * GL ignores deleting id 0, so a buffer never given indices releases without trouble; zeroed
     * ids make the next draw recreate both buffers.
     */
    fun release() {
        glDeleteBuffers(1, intArrayOf(vertexBufferId), 0)
        glDeleteBuffers(1, intArrayOf(indexBufferId), 0)
        vertexBufferId = 0
        indexBufferId = 0
    }

    /**
     * Draws vertexCount vertices as a triangle strip from vertex 0; checkNotNull throws
     * IllegalStateException when no vertex data is available.
     */
    fun drawArrays(vertexData: T?, vertexCount: Int) {
        val _data = checkNotNull(data ?: vertexData)
        if (vertexBufferId == 0) {
            initBuffers(_data, null)
        } else if (data == null) {
            uploadVertices(_data)
        } else {
            glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId)
        }
        setupAttributes()
        glDrawArrays(GL_TRIANGLE_STRIP, 0, vertexCount)
        for (i in componentCounts.indices) {
            glDisableVertexAttribArray(i)
        }
        glBindBuffer(GL_ARRAY_BUFFER, 0)
    }

    fun drawElements(vertexData: T?, indexData: ShortArray?, mode: Int, indexCount: Int = -1) {
        val _data = checkNotNull(data ?: vertexData)
        // Indices from setIndices win over indexData and are uploaded again after each
        // setIndices. When none are stored, indexData is re-uploaded on every draw after the first.
        val _indices = checkNotNull(indices ?: indexData)
        // The first draw creates and fills both buffers at once.
        if (vertexBufferId == 0) {
            initBuffers(_data, _indices)
        } else {
            if (data == null) {
                uploadVertices(_data)
            } else {
                glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId)
            }
            if (indices == null || indicesChanged || indexBufferId == 0) {
                // A buffer first drawn with drawArrays has no index buffer yet.
                if (indexBufferId == 0) indexBufferId = IntArray(1).also { glGenBuffers(1, it, 0) }[0]
                uploadIndices(_indices)
            } else {
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId)
            }
        }
        // Cleared after any upload so the next draw only rebinds stored indices.
        indicesChanged = false
        // A negative count draws every index, e.g. the default -1 with 6 indices draws 6.
        val count = if (indexCount < 0) _indices.size else indexCount
        setupAttributes()
        // Indices are unsigned shorts read from offset 0 of the bound element buffer, so vertex
        // indices stop at 65535.
        glDrawElements(mode, count, GL_UNSIGNED_SHORT, 0)
        componentCounts.indices.forEach {
            glDisableVertexAttribArray(it)
        }
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Returns the live list; changes take effect on the next draw.
     */
    fun getComponentCounts(): MutableList<Int> {
        return componentCounts
    }

    /**
     * Passing null drops the stored indices, so later draws fall back to their indexData argument.
     */
    fun setIndices(indices: ShortArray?) {
        this.indices = indices
        indicesChanged = true
    }
}
