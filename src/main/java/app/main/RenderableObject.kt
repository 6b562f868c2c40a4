package app.main

import core.AppContext

/** Finds drawables by the names that menu items carry. */
class RenderableObject {
    companion object {
        /** 0 when there is no drawable of that name. */
        fun getDrawableId(name: String): Int {
            val context = AppContext.get()
            return context.resources.getIdentifier(name, "drawable", context.packageName)
        }
    }
}
