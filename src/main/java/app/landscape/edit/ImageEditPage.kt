package app.landscape.edit

import org.json.JSONObject
import app.window.ImageImport
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.io.File
import java.util.UUID

/**
 * The first page of a new landscape: imports the picture into a new landscape folder, whose path
 * is the landscape id, shows it and keeps it as the temporary landscape.
 */
class ImageEditPage(private val imageSource: ImageImport.ImageSource) : EditStep() {
    override fun onStart() {
        val window = host.window
        val photo = ImageImport.load(window.context, imageSource)
        host.setPhoto(photo)
        host.setMask(null)
        val id = File(window.context.filesDir, "landscapes/" + UUID.randomUUID()).absolutePath
        LandscapeInfoCollection.add(LandscapeInfo(id, JSONObject()))
        host.setInitialLandscapeId(id)
        val task = LandscapeSaveTask(id)
        task.setPhoto(photo)
        task.start()
        window.selectLandscape(id, true)
        host.saveTemporaryLandscape()
    }

    override fun onStop() {
    }
}
