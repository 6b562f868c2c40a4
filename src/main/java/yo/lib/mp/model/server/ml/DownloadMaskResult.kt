package yo.lib.mp.model.server.ml

/** A reply of the ML server: the mask, or a status while the job waits. */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString() = "DownloadMaskResult(maskBytes=${maskBytes?.size}, taskStatus=$taskStatus)"
}
