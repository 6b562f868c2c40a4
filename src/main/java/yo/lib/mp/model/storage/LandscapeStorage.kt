package yo.lib.mp.model.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import core.AppContext
import core.Logger

/** The folder the user picked for their landscapes, kept as a document-tree URI across starts. */
object LandscapeStorage {
    private val prefs
        get() = AppContext.get().getSharedPreferences("storage", Context.MODE_PRIVATE)

    val uri: String?
        get() = prefs.getString("landscape_uri", null)

    fun initializeWithUri(uri: String) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            AppContext.get().contentResolver.takePersistableUriPermission(Uri.parse(uri), flags)
        } catch (e: SecurityException) {
            Logger.warn("LandscapeStorage: no persistable permission for $uri")
        }
        prefs.edit().putString("landscape_uri", uri).apply()
    }

    /** The stored folder's persisted permission is still held. */
    fun isInitialized(): Boolean {
        val uri = uri ?: return false
        return AppContext.get().contentResolver.persistedUriPermissions.any { it.uri.toString() == uri && it.isWritePermission }
    }
}
