/*
 * Draws a tree of display objects with OpenGL ES 2.0, packing sprite quads into one interleaved
 * short array and drawing each batch with a single indexed call. drawFrame clears the screen and
 * passes each visible stage child to renderDisplayObject, which sends it to the quad adders,
 * renderBitmap, renderCustomObject or renderContainer. The quad adders append four vertices and
 * record the batch key (texture, blend key, clip rect, premultiplied flag). flush turns that key
 * into blend, scissor and shader state, and a key change or a full buffer flushes first. Anything
 * drawn outside the batch, and every mask, flushes first so drawing keeps tree order.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLU
import convert.ShortConverter
import core.Logger
import core.NativeBridge
import crash.CrashReporter
import app.gl.Shader
import app.gl.VertexBuffer
import math.MathUtils

/**
 * renderer supplies the stage, viewport size, projection matrix, global transform, clip and alpha,
 * and the shader cache that the methods here read.
 */
class SpriteBatchRenderer(private var renderer: MpPixiRenderer, private val native: NativeBridge) {
    /**
     * Quads per batch; with 4 vertices each the highest index is 8191, which still fits in a
     * signed short index.
     */
    private val maxQuads = 2048
    /**
     * Texture bound at flush; it is compared by identity, so quads from a different Texture object
     * start a new batch.
     */
    private var batchOwner: Texture? = null
    private var batchClipRect: Rectangle? = null
    private var currentMask: DisplayObject? = null
    /**
     * Premultiplied flag of the pending batch; in flush it selects the PMA shader and, without
     * separate alpha blending, a GL_ONE source factor.
     */
    private var premultipliedAlpha: Boolean = false

    private var shader: Shader? = null
    private var discardShader:Shader? = null
    private var pmaShader: Shader? = null
    /**
     * Shader last passed to setShader; flush keeps it only when it is the discard shader and
     * otherwise swaps in the plain or PMA shader.
     */
    private var currentShader: Shader?= null

    /**
     * drawCallCount counts each flush that draws plus each bitmap and custom render;
     * lastDrawCallCount holds the value copied at the start of drawFrame.
     */
    private var lastDrawCallCount: Int = 0
    private var drawCallCount = 0

    private var lastFrameQuadCount = 0;
    private var frameQuadCount = 0;

    /**
     * Quads written to vertexData since the last flush, which is also the slot for the next quad.
     */
    private var quadCount = 0;
    private var invalidated: Boolean = false
    // shorts per vertex
    private val stride = 12
    /**
     * 2048 quads × 4 vertices × 12 shorts = 98304 shorts, reused for every batch.
     */
    private val vertexData = ShortArray(stride * 4 * maxQuads)
    private val elementBuffer = VertexBuffer<ShortArray>(2)

    /**
     * -1 means no texture id has been recorded yet. flush resets neither this nor batchBlendKey,
     * so the next quad with other values calls flush again, which returns at once on an empty
     * batch.
     */
    private var batchTextureId: Int = -1
    private var batchBlendKey: Int = -1

    /**
     * Three groups of 4 components match the 12-short stride: position and uv, overlay color, then
     * color.
     */
    init {
        elementBuffer.getComponentCounts().add(4)
        elementBuffer.getComponentCounts().add(4)
        elementBuffer.getComponentCounts().add(4)
        elementBuffer.setIndices(createIndexData())
    }

    private fun createShader(pma: Boolean, discard: Boolean): Shader {
        val keys = mutableSetOf<String>()
        if (discard) keys.add("WITH_DISCARD")
        if (pma) keys.add("PMA")
        return renderer.shaderCache.getShader(renderer, "shaders/render_batch.glsl", keys)
    }

    /**
     * Two triangles per quad, (0,1,2) and (0,2,3), share the diagonal 0–2; for quad 3 the six
     * indices are 12, 13, 14, 12, 14, 15.
     */
    private fun createIndexData(): ShortArray {
        val indexData = ShortArray(maxQuads * 6)
        for (i in 0 until maxQuads) {
            val offset = i * 6
            val vertexOffset: Short = (i * 4).toShort()
            indexData[offset + 0] = (vertexOffset + 0).toShort()
            indexData[offset + 1] = (vertexOffset + 1).toShort()
            indexData[offset + 2] = (vertexOffset + 2).toShort()
            indexData[offset + 3] = (vertexOffset + 0).toShort()
            indexData[offset + 4] = (vertexOffset + 2).toShort()
            indexData[offset + 5] = (vertexOffset + 3).toShort()
        }
        return indexData
    }

    /**
     * Draws an object that renders itself outside the batch, after culling it against the viewport
     * and scissoring it to its clip rect.
     */
    private fun renderBitmap(obj: RenderableObject) {

        // cull an object which is outside of the viewport
        val hit = obj.hitRect
        // The hit rect is shifted by the object's position and mapped to global coordinates. The
        // object is skipped when that rect lies wholly right of or below the viewport, or ends
        // left of or above 0.
        if (hit !== null) {
            hit.x += obj.x
            hit.y += obj.y
            val global = obj.rectLocalToGlobal(hit)
            if (global.x > renderer.width || global.y > renderer.height || (global.x + global.width) < 0 || (global.y + global.height) < 0) {
                return
            }
        }

        // Pending quads must reach the screen before this object draws, or they would end up on
        // top of it.
        flush()
        val clipRect = renderer.globalClipRect ?: obj.worldClipRect ?: error("Required value was null.")
        // A clip rect with zero area turns scissoring off rather than hiding everything.
        val clip = clipRect.area > 0
        if (clip) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // With a projection whose element 5 is -2/height, this recovers the viewport height.
            // GL scissor y counts from the bottom, so for height 800 and a clip at y 100 with
            // height 200, the box starts at 800 - 100 - 200 = 500.
            val s = -2.0 / renderer.projectionMatrix[5]
            val desiredHeight = MathUtils.toPixel(s)
            GLES20.glScissor(clipRect.x.toInt(), desiredHeight - clipRect.y.toInt() - clipRect.height.toInt(), clipRect.width.toInt(), clipRect.height.toInt())
        }
        obj.render(renderer, renderer.projectionMatrix)
        if (clip) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        drawCallCount++
    }

    /**
     * Children render in list order, so later children draw over earlier ones; a child that is not
     * world-visible is skipped together with its subtree.
     */
    private fun renderContainer(container: Container) {
        val len: Int = container.children.size
        for (i in 0 until len) {
            val child: DisplayObject = container.children[i]
            if (child.isWorldVisible) {
                renderDisplayObject(child)
            }
        }
    }

    /**
     * Flushes first to keep draw order, then lets the object draw with no global transform or
     * clip. Both are restored afterwards so later quads still use them.
     */
    private fun renderCustomObject(custom: CustomRenderObject) {
        flush()
        val iTransform: FloatArray? = renderer.globalTransform
        val iClip: Rectangle? = renderer.globalClipRect
        renderer.globalTransform = null
        renderer.globalClipRect = null
        custom.render(renderer)
        renderer.globalTransform = iTransform
        renderer.globalClipRect = iClip
        drawCallCount++
    }

    /**
     * Appends one untextured quad: positions come from sprite.vertices, colors from sprite.colors
     * with alpha scaled by worldAlpha, and the overlay is zeroed.
     */
    private fun addQuad(sprite: Sprite) {
        val clip = renderer.globalClipRect ?: sprite.worldClipRect ?: error("Required value was null.")
        val textureRID = sprite.textureId
        val blendKey = sprite.blendKey
        val pma = false

        // need to flush the batch if the texture has changed or the clip rect is different
        if (quadCount >= maxQuads) {
            // Only the first matching condition runs; any of them draws the pending batch so this
            // quad starts a new one.
            flush()
        } else if (batchTextureId != -1 && batchTextureId != textureRID) {
            flush()
        } else if (batchBlendKey != blendKey) {
            flush()
        } else if (premultipliedAlpha != pma) {
            flush()
        } else if (batchClipRect != null && !batchClipRect!!.isSameAs(clip)) {
            flush()
        }

        // Interleaved values per vertex:
        // x, y, u, v, overlay r, g, b, a, color r, g, b, a
        val v = sprite.vertices!!
        // c holds four RGBA groups, one per vertex in the same order as v.
        val c = sprite.colors
        val x0 = v[0]; val y0 = v[1]
        val x1 = v[2]; val y1 = v[3]
        val x2 = v[4]; val y2 = v[5]
        val x3 = v[6]; val y3 = v[7]

        // Local world matrix (a,b,tx, c,d,ty)
        val wt = sprite.worldTransform
        // pt and wt are 2x3 affine rows (a, b, tx, c, d, ty), and the product pt·wt is applied to
        // each vertex. With pt a translation by (10, 20) and wt a scale of 2, vertex (5, 5)
        // becomes (20, 30).
        val pt = renderer.globalTransform
        val a: Float
        val b: Float
        val tx: Float
        val c2: Float
        val d: Float
        val ty: Float
        if (pt != null) {
            a = pt[0] * wt[0] + pt[1] * wt[3]
            b = pt[0] * wt[1] + pt[1] * wt[4]
            tx = pt[0] * wt[2] + pt[1] * wt[5] + pt[2]
            c2 = pt[3] * wt[0] + pt[4] * wt[3]
            d = pt[3] * wt[1] + pt[4] * wt[4]
            ty = pt[3] * wt[2] + pt[4] * wt[5] + pt[5]
        }
        else {
            a = wt[0]; b = wt[1]; tx = wt[2]
            c2 = wt[3]; d = wt[4]; ty = wt[5]
        }

        // vIndex starts at quadCount × 48, so quad 5 writes shorts 240 to 287.
        val alpha = sprite.worldAlpha
        var vIndex = quadCount*stride*4
        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x0 + b * y0 + tx) // x
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2* x0 + d * y0 + ty) // y
        vIndex += 2 // u and v keep their previous values
        vertexData[vIndex++] = 0 // r
        vertexData[vIndex++] = 0 // g
        vertexData[vIndex++] = 0 // b
        vertexData[vIndex++] = 0 // a
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[0])// r
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[1])// g
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[2])// b
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[3] * alpha) // a

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x1 + b * y1 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2 * x1 + d * y1 + ty)
        vIndex += 2
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[4])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[5])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[6])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[7] * alpha)

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x2 + b * y2 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2 * x2 + d * y2 + ty)
        vIndex += 2
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[8])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[9])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[10])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[11] * alpha)

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x3 + b * y3 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2 * x3 + d * y3 + ty)
        vIndex += 2
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = 0
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[12])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[13])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[14])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c[15] * alpha)

        // Batch state is stored only after the vertices are written, so the flush checks on the
        // next call compare against this quad.
        batchTextureId = textureRID
        batchClipRect = clip
        batchBlendKey = blendKey
        quadCount++
        frameQuadCount++
    }


    /**
     * Appends one textured quad whose uv rectangle is the region frame inside its texture; the
     * owner texture and the premultiplied flag are also part of the batch key.
     */
    private fun addTexturedQuad(textured: TextureSprite) {
        val region = textured.region ?: error("Required value was null.")
        val frame = region.frame
        val blendKey = textured.blendKey
        val clip = renderer.globalClipRect ?: textured.worldClipRect ?: error("Required value was null.")
        val texture = region.texture
        // When the texture is not flipped, v is mirrored as 1 - y/height. With texture height 256
        // and a frame at y 64 with height 64, the top edge gets v 0.75 and the bottom edge 0.5.
        val needsYFlip = !texture.flipped
        val textureRID = textured.textureId
        val pma = textured.premultiplied

        // need to flush the batch if the texture has changed or the clip rect is different
        if (quadCount >= maxQuads) {
            flush()
        } else if (batchOwner != null && batchOwner !== texture) {
            flush()
        } else if (batchTextureId != -1 && batchTextureId != textureRID) {
            flush()
        } else if (batchBlendKey != blendKey) {
            flush()
        } else if (premultipliedAlpha != pma) {
            flush()
        } else if (batchClipRect !== null && !batchClipRect!!.isSameAs(clip)) {
            flush()
        }

        // Interleaved values per vertex:
        // x, y, u, v, overlay r, g, b, a, color r, g, b, a
        val v = textured.vertices
        var x0: Float; var y0: Float
        var x1: Float; var y1: Float
        var x2: Float; var y2: Float
        var x3: Float; var y3: Float
        // Without explicit vertices the quad spans the frame size from the local origin, with
        // corners in the order top-left, top-right, bottom-right, bottom-left, matching the uv
        // corners below.
        if (v != null) {
            x0 = v[0]; y0 = v[1]
            x1 = v[2]; y1 = v[3]
            x2 = v[4]; y2 = v[5]
            x3 = v[6]; y3 = v[7]
        }
        else {
            x0 = 0f; y0 = 0f
            x1 = frame.width; y1 = 0f
            x2 = frame.width; y2 = frame.height
            x3 = 0f; y3 = frame.height
        }

        // Local world matrix (a,b,tx, c,d,ty)
        val wt = textured.worldTransform
        val pt = renderer.globalTransform
        val a: Float
        val b: Float
        val tx: Float
        val c: Float
        val d: Float
        val ty: Float
        if (pt != null) {
            a = pt[0] * wt[0] + pt[1] * wt[3]
            b = pt[0] * wt[1] + pt[1] * wt[4]
            tx = pt[0] * wt[2] + pt[1] * wt[5] + pt[2]
            c = pt[3] * wt[0] + pt[4] * wt[3]
            d = pt[3] * wt[1] + pt[4] * wt[4]
            ty = pt[3] * wt[2] + pt[4] * wt[5] + pt[5]
        }
        else {
            a = wt[0]; b = wt[1]; tx = wt[2]
            c = wt[3]; d = wt[4]; ty = wt[5]
        }

        val texWidth = texture.getWidth()
        val texHeight = texture.getHeight()

        val overlay = textured.overlay
        val c2 = textured.colors
        // Only the overlay alpha is scaled by this combined alpha; the color channels are written
        // as given.
        val alpha = textured.worldAlpha * renderer.globalAlpha

        var vIndex = quadCount*stride*4
        // Before failing, the index, the sprite and its parent are recorded in CrashReporter so
        // the failure report can name them.
        if (quadCount > 50000) {
            CrashReporter.setInt("vIndex", vIndex)
            CrashReporter.setString("sprite.name", textured.name)
            CrashReporter.setString("sprite", textured.toString())
            CrashReporter.setString("parent.name", checkNotNull(textured.parent).name)
            CrashReporter.setString("parent", textured.parent.toString())
            error("too many myQuadCounts=$quadCount")
        }
        if (vIndex > 100000) {
            CrashReporter.setInt("vIndex", vIndex)
            CrashReporter.setString("sprite.name", textured.name)
            CrashReporter.setString("sprite", textured.toString())
            CrashReporter.setString("parent.name", checkNotNull(textured.parent).name)
            CrashReporter.setString("parent", textured.parent.toString())
            error("The index is too big")
        }
        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x0 + b * y0 + tx) // x
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c * x0 + d * y0 + ty) // y
        vertexData[vIndex++] = ShortConverter.toHalfFloat(frame.x / texWidth) // u
        vertexData[vIndex++] = ShortConverter.toHalfFloat(if (needsYFlip) 1 - (frame.y / texHeight) else frame.y / texHeight) // v
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[0]) // r
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[1]) // g
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[2]) // b
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[3] * alpha) // a
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[0])// r
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[1])// g
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[2])// b
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[3]) // a

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x1 + b * y1 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c * x1 + d * y1 + ty)
        vertexData[vIndex++] = ShortConverter.toHalfFloat((frame.x + frame.width) / texWidth)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(if (needsYFlip) 1 - (frame.y / texHeight) else frame.y / texHeight)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[4])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[5])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[6])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[7] * alpha)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[4])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[5])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[6])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[7])

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x2 + b * y2 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c * x2 + d * y2 + ty)
        vertexData[vIndex++] = ShortConverter.toHalfFloat((frame.x + frame.width) / texWidth)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(if (needsYFlip) 1 - ((frame.y + frame.height) / texHeight) else (frame.y + frame.height) / texHeight)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[8])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[9])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[10])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[11] * alpha)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[8])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[9])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[10])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[11])

        vertexData[vIndex++] = ShortConverter.toHalfFloat(a * x3 + b * y3 + tx)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c * x3 + d * y3 + ty)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(frame.x / texWidth)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(if (needsYFlip) 1 - ((frame.y + frame.height) / texHeight) else (frame.y+frame.height) / texHeight)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[12])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[13])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[14])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(overlay[15] * alpha)
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[12])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[13])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[14])
        vertexData[vIndex++] = ShortConverter.toHalfFloat(c2[15])

        // All five batch keys are stored together so the next call compares against this quad.
        batchOwner = texture; batchTextureId = textureRID; batchBlendKey = blendKey; batchClipRect = clip; premultipliedAlpha = pma
        quadCount++
        frameQuadCount++
    }

    /**
     * Shaders are created on first use and cached. Only the plain, PMA and discard variants are
     * ever requested.
     */
    private fun getShader(): Shader
    {
        if (shader == null) shader = createShader(pma = false, discard = false)
        return shader!!
    }

    private fun getPmaShader(): Shader
    {
        if (pmaShader == null) pmaShader = createShader(pma = true, discard = false)
        return pmaShader!!
    }

    private fun getDiscardShader(): Shader
    {
        if (discardShader == null) discardShader = createShader(pma = false, discard = true)
        return discardShader!!
    }

    /**
     * currentShader is what flush inspects to decide whether to swap shaders.
     */
    private fun setShader(shader: Shader) {
        currentShader = shader
        shader.bind()
    }

    /**
     * Draws the pending quads in one indexed call and resets the batch; with no quads it does
     * nothing.
     */
    fun flush() {
        if (quadCount == 0) return
        val owner = batchOwner
        if (owner != null) {
            // If the owner texture is not ready, the pending quads are dropped without drawing and
            // the batch is reset.
            if (!owner.isReady()) {
                quadCount = 0;
                batchOwner = null;
                batchClipRect = null;
                return;
            }
            owner.bind(0)
        }
        drawCallCount++

        GLES20.glEnable(GLES20.GL_BLEND)
        // Blend key 0 gets normal alpha blending; any other key blends additively (SRC_ALPHA,
        // ONE).
        if (batchBlendKey == 0) {
            if (renderer.isSeparateAlphaBlend) {
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
            else {
                // Premultiplied colors already carry alpha, so the source factor becomes GL_ONE.
                // The separate-alpha branch above uses GL_SRC_ALPHA whatever the flag.
                GLES20.glBlendFunc(if (premultipliedAlpha) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        }
        val clip = batchClipRect
        // Uses the same scissor rule as renderBitmap, with the clip rect shared by every quad in
        // the batch.
        if ((clip !== null) && clip.area > 0) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            val s = -2.0 / renderer.projectionMatrix[5]
            val desiredHeight = MathUtils.toPixel(s)
            GLES20.glScissor(clip.x.toInt(), desiredHeight - clip.y.toInt() - clip.height.toInt(), clip.width.toInt(), clip.height.toInt())
        }

        // A mask batch keeps the discard shader that renderDisplayObject set for it.
        if (currentShader !== discardShader) {
            if (premultipliedAlpha) setShader(getPmaShader()) else setShader(getShader())
        }
        val shader = currentShader ?: error("Required value was null.")
        shader.bind()
        // Positions were already transformed on the CPU, so only the projection is passed as
        // uMVMatrix.
        shader.setUniformMatrix("uMVMatrix", renderer.projectionMatrix, 1)
        // Each quad uses 6 indices, so a batch of 10 quads draws 60 indices from the shared index
        // buffer.
        elementBuffer.drawElements(vertexData, null, 4, 6*quadCount)
        if ((clip !== null) && clip.area > 0) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        quadCount = 0; batchOwner = null; batchClipRect = null; premultipliedAlpha = false
    }

    /**
     * Clears to the stage background with alpha forced to 1, draws every visible top-level child,
     * then flushes the last batch before afterRender. The draw call count is copied before it is
     * reset, so it reports the previous frame. The quad count is copied at the end, so it reports
     * this frame.
     */
    fun drawFrame() {
        val stage = renderer.stage ?: error("Required value was null.")
        frameQuadCount = 0
        GLES20.glClearColor(stage.backgroundColor[0], stage.backgroundColor[1], stage.backgroundColor[2], 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        lastDrawCallCount = drawCallCount
        drawCallCount = 0
        setShader(getShader())
        val len = stage.children.size
        for (i in 0 until len) {
            val top = stage.children[i]
            if (top.isWorldVisible) {
                renderDisplayObject(top)
            }
        }
        flush()
        renderer.afterRender()
        lastFrameQuadCount = frameQuadCount
        frameQuadCount = 0
    }

    /**
     * Draws an object and, for a container, its subtree. With a mask, the mask is first drawn into
     * the stencil buffer and the object is clipped to it.
     */
    fun renderDisplayObject(dob: DisplayObject) {
        val mask = dob.mask

        if (mask != null) {
            // flush the pending batch before drawing the mask into the stencil buffer
            flush()

            // The stencil is cleared and color writes are limited to alpha. Every fragment that
            // passes increments the stencil, so the area the mask covers is left with a nonzero
            // count.
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)

            // The mask is drawn and flushed with the discard shader, which flush keeps, before the
            // plain shader is restored.
            setShader(getDiscardShader())
            renderDisplayObject(mask)
            flush()
            setShader(getShader())

            GLES20.glColorMask(true, true, true, true)
            // GL_LESS with ref 0 and a full mask passes where 0 < stencil, so only pixels the mask
            // covered are drawn.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)

            // Any GL error still pending after the mask pass is logged, not thrown.
            val errorCode = GLES20.glGetError()
            if( errorCode != GLES20.GL_NO_ERROR){
                Logger.error("Error: " + GLU.gluErrorString(errorCode))
            }
        }

        // The first chain picks at most one way to draw the object itself. The second chain is
        // separate, so an object that is also a Container draws itself and then its children.
        if (dob is Sprite) addQuad(dob)
        else if (dob is TextureSprite) addTexturedQuad(dob)
        else if (dob is RenderableObject) renderBitmap(dob)

        if (dob is CustomRenderObject) renderCustomObject(dob)
        else if (dob is Container) renderContainer(dob)

        // Flushing before the stencil test is disabled keeps the masked quads clipped.
        if (mask !== null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }
        if (mask !== null) {

            currentMask = null
            flush()
        }
    }

    fun invalidate() {
        this.invalidated = true
    }
    /**
     * Count for the frame before the latest drawFrame call, as copied at the start of drawFrame.
     */
    fun getLastDrawCallCount(): Int {
        return this.lastDrawCallCount
    }
    /**
     * Quads added during the most recent drawFrame.
     */
    fun getLastFrameQuadCount(): Int {
        return this.lastFrameQuadCount
    }
    fun isInvalidated(): Boolean {
        return this.invalidated
    }
    companion object {
    }
}
