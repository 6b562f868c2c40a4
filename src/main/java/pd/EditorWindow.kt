package pd

import android.content.Context
import app.landscape.edit.WizardController
import app.model.LandscapeContext
import core.AppContext
import core.Clock
import id.Rectangle
import id.StageView
import landscape.Landscape
import landscape.LandscapeView
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import sky.SkyCutout
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.io.File

/**
 * The landscape window that the editor runs in: its screen (display metrics, screen controller and
 * stage view), its mode, the landscape it shows with the task that opens it, the sky cutout, and
 * the provider of results from outside. The GL host draws its stage.
 */
class EditorWindow(val context: Context) {
    enum class Mode { REGULAR, EDIT_LANDSCAPE }

    class View(val display: Display, val controller: Rectangle, val stageView: StageView)

    class Display(val metrics: Metrics)

    class Metrics(val scale: Float)

    /**
     * Hands a result from outside the window to the one who asked for it, once.
     */
    class ResultProvider {
        private var callback: ((String) -> Unit)? = null

        fun requestResult(callback: (String) -> Unit) {
            this.callback = callback
        }

        fun onResult(result: String) {
            val callback = this.callback ?: return
            this.callback = null
            callback(result)
        }
    }

    val threadController = Clock.mainThread
    val view: View
    val skyCutout = SkyCutout()
    val resultProvider = ResultProvider()
    val wizard = WizardController(this)
    private val renderer = MpPixiRenderer()
    private val stage = Stage()
    private var currentMode = Mode.REGULAR
    var landscapeId: String? = null
        private set
    var openTask: Task? = null
        private set

    init {
        val metrics = context.resources.displayMetrics
        renderer.stage = stage
        renderer.setSize(metrics.widthPixels, metrics.heightPixels)
        view = View(
            Display(Metrics(metrics.density)),
            Rectangle(metrics.density),
            StageView(metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat())
        )
    }

    val mode: Mode get() = currentMode

    fun setMode(mode: Mode) {
        currentMode = mode
    }

    /**
     * Shows the landscape [id]; it is opened again when [reload] is set or another one is shown.
     */
    fun selectLandscape(id: String, reload: Boolean) {
        if (id == landscapeId && !reload) return
        landscapeId = id
        val task = OpenTask(id)
        openTask = task
        task.onFinishSignal.addOnce { if (openTask === task) openTask = null }
        task.start()
    }

    /**
     * Keeps the landscape shown as the user's; a new one means a photo landscape was made, which
     * ends the offer to make one.
     */
    fun commitLandscape(isNew: Boolean) {
        if (isNew) GeneralOptions.wasPhotoLandscapeMade = true
    }

    /**
     * Back goes to the open sky cutout, else to the wizard; false when neither takes it.
     */
    fun onBackPressed(): Boolean = skyCutout.back() || wizard.onBackAction()

    /**
     * Puts the landscape [id] on the stage in place of the one shown. A landscape the user made is
     * the photo landscape of the folder [id], and its photo is loaded.
     */
    private inner class OpenTask(private val id: String) : Task() {
        override fun doRun() {
            val stageView = view.stageView
            if (stageView.hasLandscape()) stageView.getLandscape().dispose()
            val context = LandscapeContext(renderer, stage, AppContext())
            val landscape = if (File(id).isDirectory) PhotoLandscape(context, id) else Landscape(context, LandscapeView())
            val info = LandscapeInfoCollection.get(id)
            info.isReloadPending = false
            landscape.info = info
            stageView.setLandscape(landscape)
            landscape.init(stage)
            (landscape.getLandscapeView() as? PhotoLandscapeView)?.loadPhoto()
        }
    }

    companion object {
        /**
         * Starts the editor on a new landscape made from the user's picture.
         */
        @JvmStatic
        fun startWithImage(context: Context, source: ImageImport.ImageSource): EditorWindow {
            val window = EditorWindow(context)
            window.wizard.startWithImage(source)
            return window
        }

        /**
         * Starts the editor on the selected landscape, with its photo and mask.
         */
        @JvmStatic
        fun startWithLandscape(context: Context): EditorWindow {
            val window = EditorWindow(context)
            window.wizard.startWithLandscape(window.wizard.actionPage)
            return window
        }
    }
}
