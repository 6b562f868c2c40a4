/*
 * Runs the sky-mask and horizon step of the landscape editor. onStart opens the sky cutout screen,
 * and depending on its result the step goes back, finishes, or saves the mask and manifest through
 * LandscapeSaveTask. When that save finishes, ReloadCallback reloads the landscape and queues
 * checkOpenTask, which waits for the open task and any photo load task before calling
 * applyOrientation. applyOrientation may detect a horizon level from the mask and add explicit
 * framing, writes any change to the manifest on the main thread, then finishes the step. Each
 * deferred callback checks isRunning() first, so a stopped step does nothing.
 */
package app.landscape.edit

import core.Clock
import core.Logger
import app.screen.StageView
import landscape.Landscape
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import app.gl.Point
import rs.lib.mp.pixi.Size
import rs.lib.mp.task.TaskEvent
import sky.SkyCutout
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class HorizonEditTask : EditStep() {
    private var horizonRequested = false

    private fun getStageView(): StageView {
        return host.window.view.stageView
    }

    private fun getView(): Landscape {
        return getStageView().getLandscape()
    }

    override fun onStart() {
        val id = host.getLandscapeId()
        val skyCutout = checkNotNull(host.getPhoto())
        // The callback picks the outcome. BACK leaves the step, and a null mask only saves and
        // reloads. A mask equal (==) to the current one finishes at once. A new mask flags the
        // manifest as sky auto-masked, is stored on host, and is then saved.
        host.window.skyCutout.open(id, skyCutout, host.getMask()) { action, maskByteArray ->
            Logger.debug("skyCutout maskByteArray.ok: " + (maskByteArray != null) + ", action=" + action)
            if (action == SkyCutout.Action.BACK) {
                host.onBackAction()
                return@open
            }
            if (maskByteArray == null) {
                saveAndReload()
                return@open
            }
            if (host.getMask() == maskByteArray) {
                Logger.debug("mask matched, call done()")
                finish()
                return@open
            }
            val landscapeInfo = LandscapeInfoCollection.get(id)
            val manifest = landscapeInfo.manifest
            manifest.modifySealed { manifest.defaultView.wasSkyAutoMasked = true }
            landscapeInfo.requestDelta().setManifest(true)
            landscapeInfo.apply()
            checkNotNull(host.getPhoto())
            host.setMask(maskByteArray)
            saveAndReload()
        }
    }

    override fun onStop() {
    }

    // Scans every tenth column of the mask from the bottom up for the first sky pixel (-1)
    protected fun detectHorizonLevel(): Int {
        val view = getView().getLandscapeView()
        if (view !is PhotoLandscapeView) {
            return -1
        }
        val mask = view.getMask()

        if (mask == null) {
            return -1
        }
        val maskByteArray = mask.getPixels() ?: return -1
        val w = mask.getWidth()
        val h = mask.getHeight()
        Logger.debug("glDetectHorizonLevel(), mask=" + view.getMask() + ", view=" + view + ", width=" + w + ", height=" + h)
        // About ten columns are sampled, dx apart; with w = 100 and h = 50, dx is 10, columns
        // 0..90 are checked, and at most 49 rows each gives 490 iterations, under the limit of
        // 500.
        val dx = w / 10
        var morphInCounter = 0
        var x = 0
        var lastY = 0
        var y1 = -1
        while (x < w) {
            // Each column scans upward from the bottom row but stops just below lastY, so after a
            // hit later columns only search rows below the last found row; a byte of -1 is 0xFF.
            for (y in h - 1 downTo lastY + 1) {
                morphInCounter++
                if (maskByteArray[y * w + x].toInt() == -1) {
                    Logger.debug("result, y=" + y)
                    lastY = y
                    y1 = y
                    break
                }
                if (y1 != 0 && y1 == y) {
                    Logger.debug("break because of y match, y=" + y)
                    break
                }
            }
            x += dx
            Logger.debug("x=" + x)
        }
        Logger.debug("iterations count=" + morphInCounter)

        val maxIterations = h * 10
        if (morphInCounter > maxIterations) {
            throw IllegalStateException("Too many iterations > " + maxIterations)
        }
        // Returns the row of the last hit, or -1 when no sampled byte is 0xFF or the view has no
        // usable mask; a total scan count over h * 10 throws instead.
        return y1
    }

    private fun applyOrientation() {
        horizonRequested = true
        val landscapeInfo = getView().getModel().mainInfo
        val manifest = landscapeInfo.manifest
        val viewManifest = manifest.defaultView
        val orientationName = getView().getOrientation()
        val orientationInfo = manifest.getOrientationInfo(orientationName)
        var myOrientationInfo: LandscapeManifest.OrientationInfo? = null
        if (orientationInfo == null) {
            val pixelRatio = getView().getLandscapeView().getPixelRatio()
            // Example: stage 1000x2000, virtual size 500x800, horizonLevel 100 and pixelRatio 1
            // give factor 2 and horizontY 2000 - 1600 + 200 = 600, which is 0.3 of the height, so
            // no framing is added.
            val factor = getStageView().getWidth() / getView().getLandscapeView().getVirtualWidth()
            val horizonLevel = landscapeInfo.manifest.defaultView.horizonLevel
            val horizontY = getStageView().getHeight() - getView().getLandscapeView().getVirtualHeight() * factor + horizonLevel * pixelRatio * factor
            // The horizon would be off screen or too close to the top, so frame the landscape explicitly
            if (horizontY < 0f || horizontY / getStageView().getHeight() < 0.2) {
                val info = LandscapeManifest.OrientationInfo()
                info.undisclosedSize = Size(getView().getLandscapeView().getVirtualWidth(), getView().getLandscapeView().getVirtualHeight())
                // The framing spans the full virtual size, with the pivot at mid-height on the
                // left edge.
                info.pivot = Point(0f, getView().getLandscapeView().getVirtualHeight() * 0.5f)
                myOrientationInfo = info
            }
        }
        var autoHorizonLevel = -1
        Logger.debug("viewManifest.horizonLevel=" + viewManifest.horizonLevel)
        // A level of -1 in the manifest means none is set, so only then is one detected from the
        // mask.
        if (viewManifest.horizonLevel == -1) {
            autoHorizonLevel = detectHorizonLevel()

            Logger.debug("autoHorizonLevel=" + autoHorizonLevel)
        }
        // The manifest edits and finish() are posted as two separate blocks, edits first, and
        // apply() is called only when something changed.
        Clock.mainThread.post {
            var myIsApplyManifest = false
            if (autoHorizonLevel != -1) {
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = autoHorizonLevel
                    Logger.debug("horizonLevel modified, new value=" + viewManifest.horizonLevel)
                }
                myIsApplyManifest = true
            }
            if (myOrientationInfo != null) {
                manifest.modifySealed { manifest.setOrientationInfo(orientationName, myOrientationInfo) }
                myIsApplyManifest = true
            }
            Logger.debug("wasModified=" + myIsApplyManifest)
            if (myIsApplyManifest) {
                Logger.debug("updating horizon")
                landscapeInfo.requestDelta().setManifest(true)
                landscapeInfo.apply()
            }
        }
        Clock.mainThread.post { finish() }
    }

    private fun checkOpenTask() {
        val openTask = host.window.openTask
        if (openTask != null) {
            Logger.debug("openTask.isRunning=" + openTask.isRunning + ", isFinished=" + openTask.isFinished)
            if (openTask.isRunning) {
                // addOnce ties the follow-up to this one completion, and the isRunning() check
                // skips it if the step was stopped in the meantime.
                openTask.onFinishSignal.addOnce {
                    if (!isRunning()) return@addOnce
                    val view = getView()
                    if (view is PhotoLandscape) {
                        val panoViewSurface = view.getSurface()
                        val panoView = panoViewSurface.getLandscapeView()
                        if (panoView is PhotoLandscapeView) {
                            val photoLoadTask = panoView.getPhotoLoadTask()
                            if (photoLoadTask != null) {
                                if (photoLoadTask.isRunning) {
                                    photoLoadTask.onFinishSignal.addOnce {
                                        if (!isRunning()) return@addOnce
                                        this@HorizonEditTask.applyOrientation()
                                    }
                                    return@addOnce
                                }
                                // A photo load task that exists but is no longer running is
                                // treated as an error rather than applied.
                                throw IllegalStateException("photoLoadTask is not running, but not null")
                            }
                        }
                    }
                    this@HorizonEditTask.applyOrientation()
                }
                return
            }
        }
        // With no open task, or one that is not running, orientation is applied immediately.
        applyOrientation()
    }

    internal inner class CheckOpenTaskCallback : () -> Unit {

        override fun invoke() {
            this@HorizonEditTask.checkOpenTask()
        }
    }

    internal inner class ReloadCallback : (TaskEvent) -> Unit {

        override fun invoke(event: TaskEvent) {
            if (!isRunning()) return
            // The reload-pending flag is set on the cached info, if there is one, before
            // reloadLandscape() is called.
            LandscapeInfoCollection.getOrNull(host.getLandscapeId())?.isReloadPending = true
            host.reloadLandscape()
            // checkOpenTask is posted through the window's thread controller rather than called
            // directly after the reload.
            host.window.threadController.post(CheckOpenTaskCallback())
        }
    }

    private fun saveAndReload() {
        val saveTask = LandscapeSaveTask(host.getLandscapeId())
        saveTask.setMask(host.getMask())
        saveTask.setOnFinishCallbackFun(ReloadCallback())
        saveTask.start()
    }
}
