package app.window

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import app.gl.Point
import app.landscape.edit.WizardController
import app.model.Delta
import app.model.LandscapeContext
import core.AppContext
import core.Clock
import core.NativeBridge
import app.screen.Rectangle
import app.screen.StageView
import landscape.Landscape
import landscape.LandscapeView
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.BitmapLoader
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatchRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import sky.SkyCutout
import ui.Button
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The landscape window that the editor runs in: its screen (display metrics, screen controller and
 * stage view), its mode, the landscape it shows with the task that opens it, the sky cutout, and
 * the provider of results from outside. The GL host draws its stage: the landscape under the
 * screen controller's toolbar and bottom section.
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
    private val landscapeLayer = Container()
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
        stage.addChild(landscapeLayer)
        stage.addChild(view.controller.panel.getToolbar())
        stage.addChild(view.controller.bottomContainer)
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
     * A tap at the screen point [x], [y]: the topmost visible button under it is pressed.
     */
    fun tap(x: Float, y: Float) {
        findButtonAt(stage, Point(x, y))?.onAction?.dispatch(Event())
    }

    private fun findButtonAt(dob: DisplayObject, global: Point): Button? {
        if (!dob.isVisible) return null
        if (dob is Button) {
            val p = dob.globalToLocal(global, Point(0f))
            return dob.takeIf { p.x >= 0 && p.y >= 0 && p.x < it.width && p.y < it.height }
        }
        return (dob as? Container)?.children?.asReversed()?.firstNotNullOfOrNull { findButtonAt(it, global) }
    }

    /**
     * Starts the editor on a new landscape made from the user's picture.
     */
    fun startWithImage(source: ImageImport.ImageSource) {
        wizard.startWithImage(source)
    }

    /**
     * Starts the editor on the selected landscape, shown with its photo and mask.
     */
    fun startWithLandscape() {
        val id = checkNotNull(YoModel.landscapeManager.resolveSelectedLandscapeId())
        selectLandscape(id, false)
        val photo = File(id, "photo.jpg")
        val mask = File(id, "mask.png")
        wizard.setPhoto(if (photo.isFile) BitmapLoader.loadBitmap(photo.readBytes()) else null)
        wizard.setMask(if (mask.isFile) BitmapLoader.loadBitmap(mask.readBytes()) else null)
        wizard.startWithLandscape(wizard.actionPage)
    }

    /**
     * The GL view's renderer: it sizes the window to the surface and, each frame, updates the
     * landscape shown, lays the screen out and draws the stage.
     */
    inner class SurfaceRenderer : GLSurfaceView.Renderer {
        private var batch: SpriteBatchRenderer? = null
        private var lastFrameMs = 0L

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            batch = SpriteBatchRenderer(renderer, NativeBridge())
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            renderer.setSize(width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            val now = Clock.now()
            val stageView = view.stageView
            if (stageView.hasLandscape()) stageView.getLandscape().update(Delta(if (lastFrameMs == 0L) 0L else now - lastFrameMs))
            lastFrameMs = now
            view.controller.layout(renderer.width.toFloat(), renderer.height.toFloat())
            checkNotNull(batch).drawFrame()
        }
    }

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
            landscape.init(landscapeLayer)
            (landscape.getLandscapeView() as? PhotoLandscapeView)?.loadPhoto()
        }
    }
}
