package net

import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * Fetches a URL over HTTP on its own thread, then finishes on the main thread. A reply outside 2xx
 * or a failed connection ends it with an error; the headers are kept either way.
 */
open class DownloadTask(val url: String) : Task() {
    private var dataProcessor: DataProcessor? = null
    private var contentType: String? = null
    private var responseHeaders: Map<String, String>? = null
    private var responseBytes: ByteArray? = null

    @Volatile
    private var connection: HttpURLConnection? = null

    fun setDataProcessor(processor: DataProcessor) {
        dataProcessor = processor
    }

    fun getContentType(): String? = contentType

    /** Header names are matched without regard to case. */
    fun getResponseHeaders(): Map<String, String>? = responseHeaders

    /** The body of a 2xx reply; null after an error. */
    fun getResponseBytes(): ByteArray? = responseBytes

    /** Sets the method and writes the body; a plain download sends a GET. */
    protected open fun writeRequest(connection: HttpURLConnection) {
    }

    override fun doStart() {
        Thread({ load() }, "DownloadTask").start()
    }

    override fun doCancel() {
        connection?.disconnect()
    }

    private fun load() {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            connection = c
            c.connectTimeout = TIMEOUT_MS
            c.readTimeout = TIMEOUT_MS
            writeRequest(c)
            val code = c.responseCode
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for ((key, values) in c.headerFields) {
                if (key != null && values.isNotEmpty()) headers[key] = values[0]
            }
            val ok = code in 200..299
            val body = if (ok) c.inputStream.use { it.readBytes() } else null
            c.errorStream?.close()
            Clock.mainThread.post { onResponse(code, headers, c.contentType, body) }
        } catch (e: Exception) {
            errorFinishThreadSafe(RsError("error", e.toString(), url))
        }
    }

    private fun onResponse(code: Int, headers: Map<String, String>, type: String?, body: ByteArray?) {
        if (isFinished) return
        responseHeaders = headers
        contentType = type
        responseBytes = body
        if (body == null) {
            errorFinish(RsError("error", "HTTP $code", url))
            return
        }
        try {
            dataProcessor?.process(body)
        } catch (e: Exception) {
            errorFinish(RsError("error", e.message, url))
            return
        }
        finish()
    }

    companion object {
        private const val TIMEOUT_MS = 30_000
    }
}
