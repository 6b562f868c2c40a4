package yo.lib.mp.model.server.ml

import org.json.JSONObject

/**
 * The ML server's status of a queued job, e.g. {"status":"queued","processingTime":1500,
 * "taskId":"t1","fileId":"f1"} or {"status":"failed","errorCode":"bad_image",...}. processingTime is
 * the wait in ms before the next poll.
 */
data class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams?,
    val status: String?,
    val errorCode: String?
) {
    companion object {
        /** Null when a field is missing: the ids and, unless failed, the processing time. */
        fun parseJson(json: JSONObject?): SkyMaskInferenceTaskStatus? {
            json ?: return null
            val status = json.optString("status").ifEmpty { return null }
            val taskId = json.optString("taskId").ifEmpty { return null }
            val fileId = json.optString("fileId").ifEmpty { return null }
            if (status != "failed" && !json.has("processingTime")) return null
            val time = json.optLong("processingTime", 0L)
            return SkyMaskInferenceTaskStatus(time, InferenceTaskParams(taskId, fileId), status, json.optString("errorCode").ifEmpty { null })
        }
    }
}
