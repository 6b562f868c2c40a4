/*
 * Runs server-side sky mask inference for one photo as a composite task. It either uploads the
 * photo bytes or, when given existing task params, goes straight to requesting the mask. An image
 * reply stores the mask in maskByteArray. A JSON status reply schedules a delay child of the
 * reported processing time, after which a download child either returns the mask or another status
 * that starts the wait again. Errors end the whole task through errorFinish. On finish, the total
 * time is logged, and if the feature flag allows it, a done request is sent for the remote ids.
 */
package yo.lib.mp.model.server.ml

import features.AppFeatures

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import core.Clock
import core.Logger

import i18n.Localizer

import net.DataProcessor
import net.DownloadTask
import net.MultipartFormUploadTask
import net.NetworkTaskFactory

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class SkyMaskInferenceServerTask : CompositeTask {

    /**
     * Which of photoBytes or taskParams the constructor sets decides the start path in doInit. The
     * no-argument constructor leaves both null, so doInit throws.
     */
    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null
    /**
     * Holds the last status accepted from the server. submitDownloadMaskTask builds its URL from
     * this status's taskParams, so it must be set before every download.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    /**
     * Start time for the "total" duration logged in doFinish.
     */
    private var taskStarTime: Long = 0L

    private var waitTask: Task? = null

    private var downloadTask: DownloadTask? = null

    /**
     * Filled from the upload response headers. doFinish sends the done request only when both are
     * non-null, so the taskParams path skips it unless callers set them.
     */
    var remoteTaskId: String? = null
    var remoteFileId: String? = null

    /**
     * Set only when a response with an image content type arrives, whether from the upload or a
     * download. It stays null on any error path.
     */
    var maskByteArray: ByteArray? = null
        private set

    /**
     * Counts the status replies from mask downloads. It is incremented before handleTaskStatus
     * checks it against the limit.
     */
    private var maskDownloadWaitResponseCount = 0

    /**
     * testDelayOneTime adds queued=1 to the upload URL. A non-zero testMaskDownloadErrorCounter
     * forces that many download children to error-finish right after they are added.
     */
    private var testDelayOneTime: Boolean = false
    private var testMaskDownloadErrorCounter = 0

    constructor() : super()

    constructor(taskParams: InferenceTaskParams) {
        this.taskParams = taskParams
    }

    constructor(photoBytes: ByteArray) {
        this.photoBytes = photoBytes
    }

    /**
     * Targets <base>/q_sky_mask/{taskId}/{fileId}/done?cid=<clientId> through the upload factory.
     * With a null id the URL would contain "null", which is why doFinish checks both ids first.
     */
    private fun createDoneTask(): Task {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        val baseUrl = YoServer.ML_URL_SCHEME + "ml." + YoModel.getRootDomain() + "/q_sky_mask/"
        return NetworkTaskFactory.createUploadTask(baseUrl + taskId + "/" + fileId + "/done?cid=" + YoServer.clientId)
    }

    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        Logger.debug("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        // A null result means MaskDownloadProcessor produced nothing, for example when the JSON
        // failed to parse, so this counts as a download error.
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            maskDownloadWaitResponseCount++
            handleTaskStatus(taskStatus)
            return
        }
        val maskBytes = result.maskBytes
        // Storing the mask adds no further child, so the polling stops here.
        if (maskBytes != null) {
            maskByteArray = maskBytes
            return
        }
        // A result with neither a status nor mask bytes is also treated as a download error.
        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    private fun handleTaskStatus(taskStatus: SkyMaskInferenceTaskStatus) {
        Clock.mainThread.assertThread()
        Logger.debug(
            "SkyMaskInferenceServerTask",
            "handleTaskStatus: status=$taskStatus, requestCount=$maskDownloadWaitResponseCount"
        )
        // A "failed" status ends the task with the server's errorCode as the error detail.
        if (taskStatus.status == "failed") {
            errorFinish(
                RsError(
                    ID_INFERENCE_ERROR,
                    taskStatus.errorCode,
                    null
                )
            )
            return
        }

        val maxRequestCount = 5
        // The limit is five status replies. The first reply makes the count 1 and the sixth makes
        // it 6, which is greater than 5, so the task errors instead of waiting a sixth time.
        if (maskDownloadWaitResponseCount > maxRequestCount) {
            InferenceAnalytics.logServerInferenceError("coupons_$maxRequestCount")
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        // Storing the status means the next download after the wait uses this status's taskParams.
        inferenceTaskStatus = taskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
        submitWaitTask(taskStatus.processingTime)
    }

    /**
     * Unlike the download path, this applies no retry limit, and a result without a status returns
     * silently.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        Logger.debug("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            maskByteArray = maskBytes
            return
        }
        // When the task is cancelled, a status reply is ignored so no wait child is added. A mask
        // that arrived is still kept.
        if (isCancelled) return
        val taskStatus = result.taskStatus ?: return
        if ("failed" == taskStatus.status) {
            errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
            return
        }
        inferenceTaskStatus = taskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
        submitWaitTask(taskStatus.processingTime)
    }


    private fun onUploadPhotoError(task: MultipartFormUploadTask) {
        // Requires the upload task to carry an error, and throws if it doesn't.
        checkNotNull(task.error).let {
            Logger.debug(
                "SkyMaskInferenceServerTask",
                "onUploadPhotoError(), error...\n$it"
            )
            errorFinishThreadSafe(it)
        }
    }

    private fun onWaitTaskFinish() {
        Logger.debug("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // After cancellation the wait ends without starting a download.
        if (isCancelled) return
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        Logger.debug("SkyMaskInferenceServerTask", "submitDownloadMaskTask")

        // Local function, so the same listener reference can be removed later
        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }

        val taskParams = checkNotNull(inferenceTaskStatus?.taskParams)
        val task =
            NetworkTaskFactory.createDownloadTask(YoServer.ML_URL_SCHEME + "ml." + YoModel.getRootDomain() + "/q_sky_mask" + "/${taskParams.taskId}" + "/${taskParams.fileId}")
        task.setUserCanRetryAfterError(true)
        val processor = MaskDownloadProcessor(task)
        task.setDataProcessor(processor)
        task.onErrorSignal.add(::onDownloadError)
        // Only a successful download hands its processor result on. A failed download is only
        // logged through onDownloadError.
        task.setOnFinishCallbackFun {
            task.onErrorSignal.remove(::onDownloadError)
            if (task.isSuccess) {
                // This call may handle server task switching back to wait or error finishing this task
                handleDownloadMaskResult(processor.result)
            }
        }
        downloadTask = task
        add(task)
        // Test hook: the download child is error-finished immediately after being added.
        if (testMaskDownloadErrorCounter != 0) {
            Logger.info("Test finish download task with error")
            testMaskDownloadErrorCounter--
            task.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun submitUploadPhotoTask() {
        Logger.debug("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")

        var url = YoServer.ML_URL_SCHEME + "ml." + YoModel.getRootDomain() + "/q_sky_mask?cid=${YoServer.clientId}"
        // Test hook that asks the server to queue the photo instead of answering with the mask at
        // once.
        if (testDelayOneTime) {
            url += "&queued=1"
        }
        val task = NetworkTaskFactory.createUploadTask(url)
        task.setUserCanRetryAfterError(true)
        val taskRequestParams = task.getRequestParams()
        taskRequestParams["k_blur"] = "1"
        taskRequestParams["s_blur"] = "1"

        taskRequestParams["file"] = MultipartFormUploadTask.FilePart(
            "photo.jpg",
            "image/jpeg", checkNotNull(photoBytes)
        )

        // Local function, so the same listener reference can be removed later
        fun onUploadError(e: Event) {
            Logger.info("UploadError, error...\n${task.error}")
        }

        task.onErrorSignal.add(::onUploadError)
        task.setOnFinishCallbackFun {
            InferenceAnalytics.logInferenceExecutionTime("photo upload", Clock.now() - task.startMs)
            task.onErrorSignal.remove(::onUploadError)
            // A cancelled upload is ignored before its headers or body are read.
            if (task.isCancelled) return@setOnFinishCallbackFun
            // The ids are read before the body is checked, so they are kept even when the body
            // turns out to be missing.
            remoteTaskId = task.getResponseHeaders()?.get(KEY_HEADER_TASK_ID)
            remoteFileId = task.getResponseHeaders()?.get(KEY_HEADER_FILE_ID)

            val data = task.getResponseBytes()
            // Missing response bytes mean the upload failed, so the task's error is required and
            // passed on.
            if (data == null) {
                checkNotNull(task.error)
                onUploadPhotoError(task)
                return@setOnFinishCallbackFun
            }
            // Choosing by content type: null throws, "image" means the mask came back directly,
            // "json" means the photo was queued, and anything else throws.
            val result: DownloadMaskResult = when (val type = task.getContentType()) {
                null -> {
                    error("Unexpected response type=$type")
                }
                // Photo processed and returned
                else -> if (type.contains("image")) {
                    InferenceAnalytics.logInferenceExecutionTime(
                        "mask download",
                        Clock.now() - task.startMs
                    )
                    // Log inference time
                    val processingTimeString = task.getResponseHeaders()?.get("X-Task-Processing-Time")
                    // The header value is read as milliseconds. A value that is not numeric is
                    // skipped without logging.
                    processingTimeString?.let {
                        it.toLongOrNull()?.let { processingTimeMs ->
                            InferenceAnalytics.logInferenceExecutionTime(
                                "inference",
                                processingTimeMs
                            )
                        }
                    }
                    DownloadMaskResult().also {
                        it.maskBytes = data
                    }
                } else if (type.contains("json")) {
                    // Photo queued for processing
                    val json = JsonUtil.parse(data.decodeToString())
                    val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                    // When the JSON cannot be parsed, the task finishes with a generic localized
                    // error instead of going on to handleUploadPhotoResult.
                    if (taskStatus == null) {
                        InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                        errorFinish(
                            RsError(
                                "error", Localizer.translate(
                                    "Error"
                                )
                            )
                        )
                        return@setOnFinishCallbackFun
                    }
                    DownloadMaskResult().also {
                        it.taskStatus = taskStatus
                    }
                } else error("Unexpected response type=$type")
            }
            // This task may handle server task switching to error or wait
            handleUploadPhotoResult(result)
        }
        add(task)
    }

    private fun submitWaitTask(timeMs: Long) {
        Logger.debug(
            "SkyMaskInferenceServerTask",
            "submitWaitTask: $timeMs (${timeMs / 1000L} sec)"
        )
        // The full requested time is logged even when the delay below is capped.
        InferenceAnalytics.logInferenceExecutionTime("wait", timeMs)
        // The delay is capped at 60000 ms. A reported processingTime of 90000 logs 90000 for
        // "wait" but delays only 60 seconds.
        val task: Task = DelayTask(timeMs.coerceAtMost(60000L))
        // addOnce ensures the listener runs only once, so each wait starts one download.
        task.onFinishSignal.addOnce {
            onWaitTaskFinish()
        }
        waitTask = task
        add(task)
    }

    /**
     * Turns a download body into a DownloadMaskResult using the task's content type and headers,
     * and requires both to be present. When the JSON cannot be parsed, result stays null, which
     * handleDownloadMaskResult treats as an error.
     */
    private class MaskDownloadProcessor(val task: DownloadTask) : DataProcessor() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val contentType = checkNotNull(task.getContentType())
            val headers = checkNotNull(task.getResponseHeaders())
            when {
                contentType.contains("image") -> {
                    headers["X-Task-Processing-Time"]?.let { processingTimeString ->
                        processingTimeString.toLongOrNull()?.let { processingTimeMs ->
                            InferenceAnalytics.logInferenceExecutionTime(
                                "inference",
                                processingTimeMs
                            )
                        }
                    }
                    result = DownloadMaskResult().also {
                        it.maskBytes = data
                    }
                }

                contentType.contains("json") -> {
                    val json = JsonUtil.parse(data.decodeToString())
                    val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                    if (taskStatus == null) {
                        InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                        return
                    }
                    result = DownloadMaskResult().also {
                        it.taskStatus = taskStatus
                    }
                }

                else -> error("Unexpected data type: $contentType")
            }
        }

    }

    /**
     * Photo bytes take priority over taskParams. With only taskParams, a status is built around
     * them so the first download can read its URL parts from inferenceTaskStatus.
     */
    override fun doInit() {
        taskStarTime = Clock.now()

        val photoBytes = photoBytes
        if (photoBytes != null) submitUploadPhotoTask()
        else if (taskParams != null) {
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, taskParams!!, null, null)
            submitDownloadMaskTask()
        } else throw Error("Not implemented")
    }

    override fun doFinish(e: TaskEvent) {
        // The done request is started on its own and is not added as a child, so it is not part of
        // this composite.
        super.doFinish(e)
        InferenceAnalytics.logInferenceExecutionTime("total", Clock.now() - taskStarTime)
        if (AppFeatures.isInferenceDoneEnabled()) {
            if (remoteTaskId != null && remoteFileId != null) {
                createDoneTask().start()
            }
        }
    }


    /**
     * Header names that carry the remote ids in the upload response, and the error ids used for
     * RsError.
     */
    companion object {
        const val KEY_HEADER_FILE_ID: String = "X-File-ID"
        const val KEY_HEADER_TASK_ID: String = "X-Task-ID"
        const val ID_INFERENCE_ERROR: String = "inferenceError"
        const val ID_MASK_DOWNLOAD_ERROR: String = "maskDownloadError"
    }
}
