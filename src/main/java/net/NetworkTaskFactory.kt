package net

import yo.lib.mp.model.server.YoServer

/** Makes the network tasks; URLs under the ML server's base go where its setting points. */
object NetworkTaskFactory {
    @JvmStatic
    fun createUploadTask(url: String) = MultipartFormUploadTask(resolve(url))

    @JvmStatic
    fun createDownloadTask(url: String) = DownloadTask(resolve(url))

    private fun resolve(url: String): String {
        val base = YoServer.mlBaseUrl
        val override = YoServer.mlServerUrl
        return if (override != null && url.startsWith(base)) override + url.substring(base.length) else url
    }
}
