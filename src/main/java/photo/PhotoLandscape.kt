package photo

import app.model.LandscapeContext
import landscape.Landscape

/**
 * A landscape made from the user's photo, kept in the landscape folder [landscapeDir].
 */
class PhotoLandscape(context: LandscapeContext, landscapeDir: String) :
    Landscape(context, PhotoLandscapeView(landscapeDir)) {

    /**
     * The landscape that the photo is drawn on; a photo landscape draws on itself.
     */
    fun getSurface(): Landscape = this
}
