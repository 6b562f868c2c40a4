/*
 * Saves one landscape's files under a folder named by its id. The manifest JSON is written by a
 * child write task of the composite, while any photo or mask set before init is written directly
 * during doInit with writeBytes.
 */
package app.landscape.edit

import image.Bitmap
import rs.lib.mp.file.FileSystem
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeSaveTask
(
    val landscapeId: String
) : CompositeTask() {
    private var photo: Bitmap? = null
    private var mask: Bitmap? = null

    override fun doInit() {
        val landscapeInfo = LandscapeInfoCollection.get(checkNotNull(this.landscapeId))
        val landscapeManifest = landscapeInfo.manifest
        val json = landscapeManifest.serializeToString()
        add(FileSystem.createWriteTask(landscapeId + "/landscape.ywlj", json))
        val photo = this.photo;
        if (photo != null) {
            FileSystem.writeBytes(landscapeId + "/photo.jpg", photo.toByteArray())
        }
        val mask = this.mask;
        if (mask != null) {
            FileSystem.writeBytes(landscapeId + "/mask.png", mask.toByteArray())
        }
    }

    // Must be called before the task initialises; a null mask means mask.png is not written.
    fun setMask(mask: Bitmap?) {
        this.mask = mask
    }

    fun setPhoto(bitmap: Bitmap?) {
        this.photo = bitmap
    }
}
