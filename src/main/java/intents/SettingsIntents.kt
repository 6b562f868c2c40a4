package intents

import android.content.Intent

object SettingsIntents {
    /**
     * The system folder picker; its result carries the picked tree URI.
     */
    @JvmStatic
    fun createStorageAccessIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        return intent
    }
}
