/*
 * Wraps one OpenGL framebuffer object with up to four color texture slots and an optional 8-bit
 * stencil renderbuffer. The constructor and bind record the currently bound framebuffer and
 * viewport before binding this one, and unbind restores them. Only one saved state is held, so
 * each bind should be paired with an unbind before binding again. colorAttachments tracks what
 * each slot holds, while ownedTextures tracks the textures this class created, which it alone
 * resizes and disposes. All GL calls act on the calling thread's current context, and attaching
 * needs this framebuffer bound.
 */
package app.gl

import android.opengl.GLES20.*

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

import core.Logger

class FrameBuffer(private val renderer: MpPixiRenderer, width: Int, height: Int) {
    
    /**
     * Slot i maps to GL_COLOR_ATTACHMENT0 + i, so valid indices are 0 to 3.
     */
    private val attachmentCount = 4

    /**
     * One-element array because glGenFramebuffers writes into an int array; reset to 0 by release.
     */
    private var framebufferIds = IntArray(1)
    /**
     * May hold textures attached from outside through attachTexture, which this class neither
     * resizes nor disposes in release.
     */
    private var colorAttachments = arrayOfNulls<Texture>(attachmentCount)
    /**
     * Textures created by createColorAttachment; release disposes these and resize2 resizes them.
     */
    private var ownedTextures = arrayOfNulls<Texture?>(attachmentCount)
    /**
     * Zero means no stencil renderbuffer exists; resize2 and release test for this.
     */
    private var renderbufferIds = intArrayOf(0)
    private var width = 0
    private var height = 0
    /**
     * Set by the constructor and bind, cleared by unbind; clear does nothing and unbind skips the
     * viewport restore while it is false.
     */
    private var bound = false
    /**
     * Filled at construction and on each bind, then restored by unbind.
     */
    private var savedViewport = intArrayOf(0, 0, 0, 0)
    private var savedFramebuffer = intArrayOf(0)

    /**
     * The viewport is saved but not changed here, unlike in bind, so drawing right after
     * construction uses the caller's viewport.
     */
    init {
        this.width = width
        this.height = height
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        glGetIntegerv(GL_VIEWPORT, savedViewport, 0)
        glGenFramebuffers(1, framebufferIds, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0])
        bound = true
    }

    /**
     * Passing true re-attaches slots from 0 and stops at the first empty one, so with textures in
     * slots 0, 1 and 3 only 0 and 1 are attached. swapAttachments makes no GL calls, so this is
     * how a swap reaches GL.
     */
    fun bind(rebindAttachments: Boolean) {
        bound = true
        glGetIntegerv(GL_VIEWPORT, savedViewport, 0)
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0])

        // With slot 0 empty, nothing is re-attached at all.
        if (rebindAttachments && colorAttachments[0] != null) {
            for (i in 0 until attachmentCount) {
                val tex = colorAttachments[i]
                if (tex == null) break
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, tex.getGlId(), 0)
            }
        }
        // Covers the whole buffer, e.g. 512x256 gives glViewport(0, 0, 512, 256).
        glViewport(0, 0, width, height)
    }

    /**
     * Only logs; the caller continues either way.
     */
    fun checkValid() {
        if (!glIsFramebuffer(framebufferIds[0])) {
            Logger.error("Not a framebuffer");
        }
    }

    /**
     * Checks whatever framebuffer is currently bound, which is this one only between bind and
     * unbind; from is appended to name the caller.
     */
    fun checkStatus(from: String) {
        val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            var error = "";
            when (status) {
                GL_FRAMEBUFFER_UNSUPPORTED ->
                    error = "OpenGL framebuffer: unsupported";
                GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT ->
                    error = "OpenGL framebuffer: incomplete attachment\n";
                GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT ->
                    error = "OpenGL framebuffer: incomplete missing attachment\n";
                GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS ->
                    error = "OpenGL framebuffer: incomplete dimensions\n";
                else ->
                    error = "OpenGL framebuffer: unknown error id:0x" + status + "\n";
            }
            Logger.error("ERROR: " + error + ", " + from)
        }
    }

    /**
     * Clears color only, with the current clear color; the stencil buffer is left as is.
     */
    fun clear() {
        if (!bound) return
        glClear(GL_COLOR_BUFFER_BIT)
    }

    /**
     * Requires a nonzero size and this framebuffer bound, since the new texture is attached at
     * once.
     */
    fun createColorAttachment(attachment: Int, filter: Int, internalFormat: Int, type: Int) {
        if (width == 0 || height == 0) {
            Logger.error("ERROR: Wrong attachment size = " + width + "x" + height)
            return
        }

        // Disposes whatever occupies the slot, even a texture attached from outside, and the
        // slot's own texture that an outside one replaced.
        colorAttachments[attachment]?.dispose()
        // The identity check skips the owned texture when it is the same object, which the
        // previous line already disposed.
        if (ownedTextures[attachment] !== colorAttachments[attachment]) ownedTextures[attachment]?.dispose()
        // Built at the current framebuffer size, so the size check in attachTexture passes.
        val newTex = Texture(
            "created color attachment",
            renderer.nextTextureId, width, height, filter, internalFormat, type
        )
        ownedTextures[attachment] = newTex
        attachTexture(attachment, newTex, true)
    }

    // Attaches an 8-bit stencil renderbuffer
    fun createDepthAttachment() {
        // Deleting the old renderbuffer first lets resize2 call this repeatedly without leaking
        // storage.
        if (renderbufferIds[0] != 0) {
            glDeleteRenderbuffers(1, renderbufferIds, 0)
        }
        glGenRenderbuffers(1, renderbufferIds, 0)
        glBindRenderbuffer(GL_RENDERBUFFER, renderbufferIds[0])
        // Storage uses the current width and height, so it must follow any resize.
        glRenderbufferStorage(GL_RENDERBUFFER, GL_STENCIL_INDEX8, width, height)
        glFramebufferRenderbuffer(
            GL_FRAMEBUFFER, GL_STENCIL_ATTACHMENT,
            GL_RENDERBUFFER, renderbufferIds[0]
        )
    }

    /**
     * Textures attached from outside stay alive; ids are zeroed so a later draw or release sees no
     * object.
     */
    fun release() {
        if (renderbufferIds[0] != 0) {
            glDeleteRenderbuffers(1, renderbufferIds, 0)
        }
        for (texture in ownedTextures) {
            texture?.dispose()
        }
        glDeleteFramebuffers(1, framebufferIds, 0)
        framebufferIds[0] = 0
        renderbufferIds[0] = 0
    }

    /**
     * A zero size is only logged and the method goes on with it.
     */
    fun resize2(width: Int, height: Int) {
        if (width == this.width && height == this.height) return
        this.width = width
        this.height = height

        if (width == 0 || height == 0) {
            Logger.error("ERROR: Wrong framebuffer size " + width + "x" + height)
        }
        // Each side is clamped on its own, e.g. with a maximum of 4096 a request of 5000x3000
        // becomes 4096x3000. The stored size is then the clamped one, so a repeated 5000x3000
        // request does not return early.
        if (maxOf(this.width, this.height) > renderer.maxTextureSize) {
            Logger.error("ERROR: FrameBuffer::resize() size is greater than maximum size (" + this.width + "x" + this.height + ") maximum:%i")
            this.width = minOf(this.width, renderer.maxTextureSize)
            this.height = minOf(this.height, renderer.maxTextureSize)
        }
        GlUtils.checkError("FrameBuffer.resize 1")

        var attColorCount = 0
        for (i in 0 until attachmentCount) {
            if (colorAttachments[i] != null) {
                attColorCount++
            }
        }

        // With no color slots filled, only the stored size changes; later attachments are created
        // at that size.
        if (attColorCount == 0) {
            return
        }

        // Binds without re-attaching and saves the caller's state, which unbind below restores.
        rebind()

        for (i in 0 until attachmentCount) {
            // Only owned textures are resized; outside textures keep their old size.
            ownedTextures[i]?.resize(this.width, this.height)
        }

        // Recreates stencil storage at the new size when one existed.
        if (renderbufferIds[0] != 0) {
            createDepthAttachment()
        }
        checkStatus("FrameBuffer.resize 2")
        unbind()
        GlUtils.checkError("FrameBuffer.resize 3")
    }

    /**
     * The texture must match the framebuffer size exactly; on mismatch the slot is left unchanged.
     * With rebind false the texture is only recorded and reaches GL on a later bind(true).
     */
    fun attachTexture(index: Int, texture: Texture, rebind: Boolean) {
        if (texture.getWidth() != width || texture.getHeight() != height) {
            Logger.error(
                "ERROR: Wrong texture size = " + texture.getWidth()
                        + "x" + texture.getHeight() + ". Requires " + width + "x" + height
            )
            return
        }
        colorAttachments[index] = texture
        if (rebind) {
            texture.bind()
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + index, GL_TEXTURE_2D, texture.getGlId(), 0)
        }
    }

    /**
     * Swaps both arrays in step so ownership follows the texture, e.g. swapping 0 and 1 makes slot
     * 1 the disposer of what slot 0 created.
     */
    fun swapAttachments(from: Int, to: Int) {
        var temp = colorAttachments[to]
        colorAttachments[to] = colorAttachments[from]
        colorAttachments[from] = temp

        var tempTex = ownedTextures[to]
        ownedTextures[to] = ownedTextures[from]
        ownedTextures[from] = tempTex
    }

    /**
     * The framebuffer binding is restored even when not bound, but the viewport only after a bind.
     */
    fun unbind() {
        if (bound) {
            glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        }
        glBindFramebuffer(GL_FRAMEBUFFER, savedFramebuffer[0])
        bound = false
    }

    fun rebind() {
        bind(false)
    }

    /**
     * Returns null for an empty slot; an index outside 0 to 3 throws.
     */
    fun getAttachment(index: Int): Texture? {
        return colorAttachments[index]
    }
}
