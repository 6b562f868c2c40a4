package yo.lib.mp.model.server.ml

/** The server's ids of a sky-mask job: the mask is polled at q_sky_mask/taskId/fileId. */
data class InferenceTaskParams(val taskId: String, val fileId: String)
