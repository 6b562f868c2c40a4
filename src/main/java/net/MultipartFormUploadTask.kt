/*
 * Uploads form data by building a multipart/form-data body in memory and POSTing it through
 * DownloadTask's writeRequest hook, and the reply is then handled like any download. Callers fill
 * getRequestParams() before the task starts.
 */
package net

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.util.UUID

/** POSTs its request params as multipart/form-data: String values as fields, FileParts as files. */
class MultipartFormUploadTask(url: String) : DownloadTask(url) {
    private val requestParams = LinkedHashMap<String, Any>()

    fun getRequestParams(): MutableMap<String, Any> = requestParams

    override fun writeRequest(connection: HttpURLConnection) {
        // Each request gets a fresh random boundary, so the boundary is unlikely to turn up inside
        // a field or a file.
        val boundary = UUID.randomUUID().toString()
        val body = ByteArrayOutputStream()
        fun text(s: String) = body.write(s.toByteArray())
        for ((name, value) in requestParams) {
            text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"")
            if (value is FilePart) {
                text("; filename=\"${value.fileName}\"\r\nContent-Type: ${value.contentType}\r\n\r\n")
                body.write(value.bytes)
            } else {
                text("\r\n\r\n$value")
            }
            text("\r\n")
        }
        text("--$boundary--\r\n")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // The whole body is built first, so its exact length can be declared and the body sent
        // without chunking.
        connection.setFixedLengthStreamingMode(body.size())
        connection.outputStream.use { body.writeTo(it) }
    }

    class FilePart(val fileName: String, val contentType: String, val bytes: ByteArray)
}
