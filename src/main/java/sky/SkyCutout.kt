package sky

import core.Logger
import image.Bitmap
import rs.lib.mp.pixi.BitmapLoader
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

/**
 * The sky-mask step's editor. A landscape that has a mask keeps it; otherwise the sky of the photo
 * is masked automatically on the ML server. It hands back DONE with the mask, or BACK when the
 * user backs out or the masking fails, a failed poll included: no retry is offered here.
 */
class SkyCutout {
    enum class Action { BACK, DONE }

    private var task: SkyMaskInferenceServerTask? = null
    private var callback: ((Action, Bitmap?) -> Unit)? = null

    val isOpen: Boolean get() = callback != null

    fun open(landscapeId: String, photo: Bitmap, mask: Bitmap?, callback: (action: Action, mask: Bitmap?) -> Unit) {
        Logger.debug("SkyCutout.open(), landscapeId=$landscapeId, hasMask=${mask != null}")
        this.callback = callback
        if (mask != null) {
            close(Action.DONE, mask)
            return
        }
        val task = SkyMaskInferenceServerTask(photo.toByteArray())
        this.task = task
        task.onFinishSignal.addOnce {
            if (this.task !== task) return@addOnce
            this.task = null
            val bytes = task.maskByteArray
            if (task.isSuccess && bytes != null) {
                close(Action.DONE, BitmapLoader.loadBitmap(bytes))
            } else {
                close(Action.BACK, null)
            }
        }
        task.onChildError.addOnce { if (this.task === task) back() }
        task.start()
    }

    /**
     * The user backs out: the masking stops and BACK is handed back. Returns false when closed.
     */
    fun back(): Boolean {
        if (!isOpen) return false
        val task = this.task
        this.task = null
        task?.cancel()
        close(Action.BACK, null)
        return true
    }

    private fun close(action: Action, mask: Bitmap?) {
        val callback = checkNotNull(this.callback)
        this.callback = null
        callback(action, mask)
    }
}
