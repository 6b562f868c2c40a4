package rs.lib.mp.file

import java.io.File

class LocalFile(private val path: String) {
    /**
     * Deletes the file, or the folder with all it holds.
     */
    fun delete(): Boolean = File(path).deleteRecursively()
}
