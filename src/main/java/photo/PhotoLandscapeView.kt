package photo

import image.Bitmap
import landscape.LandscapeView
import rs.lib.mp.pixi.BitmapLoader
import rs.lib.mp.task.Task
import java.io.File

/**
 * The view of a photo landscape: the photo, which gives the virtual size, and its sky mask, both
 * loaded from the landscape folder.
 */
class PhotoLandscapeView(private val landscapeDir: String) : LandscapeView() {
    private var mask: Bitmap? = null
    private var photoLoadTask: Task? = null

    fun getMask(): Bitmap? = mask

    /**
     * The photo load, while it runs; null before and after.
     */
    fun getPhotoLoadTask(): Task? = photoLoadTask

    fun loadPhoto() {
        val task = PhotoLoadTask()
        photoLoadTask = task
        task.onFinishSignal.addOnce { photoLoadTask = null }
        task.start()
    }

    private inner class PhotoLoadTask : Task() {
        override fun doRun() {
            val photo = BitmapLoader.loadBitmap(File(landscapeDir, "photo.jpg").readBytes())
            val maskFile = File(landscapeDir, "mask.png")
            mask = if (maskFile.exists()) BitmapLoader.loadBitmap(maskFile.readBytes()) else null
            create(photo.getWidth().toFloat(), photo.getHeight().toFloat(), 1f)
        }
    }
}
