package rs.lib.mp.file

import core.AppContext
import rs.lib.mp.task.Task
import java.io.File

/**
 * Writes files. A relative path is taken under the app's files folder; parent folders are made.
 */
object FileSystem {
    fun createWriteTask(path: String, text: String): Task = WriteTask(path, text)

    fun writeBytes(path: String, bytes: ByteArray) {
        val file = resolve(path)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    private fun resolve(path: String): File {
        val file = File(path)
        return if (file.isAbsolute) file else File(AppContext.get().filesDir, path)
    }

    private class WriteTask(private val path: String, private val text: String) : Task() {
        override fun doRun() {
            writeBytes(path, text.toByteArray())
        }
    }
}
