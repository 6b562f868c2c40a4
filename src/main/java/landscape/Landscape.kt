package landscape

import app.model.Delta
import app.model.LandscapeContext
import features.LandscapeFeatures
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The landscape on stage: it owns the root of a LandscapePart tree, preloads the tree, starts it
 * once ready and attaches it to its container, updates it each frame and disposes it.
 */
open class Landscape @JvmOverloads constructor(
    @JvmField val context: LandscapeContext,
    private val landscapeView: LandscapeView,
    @JvmField val root: Root = Root(),
) {
    @JvmField
    var info: LandscapeInfo? = null

    @JvmField
    val features = LandscapeFeatures()

    private var play = false

    val stage: Stage?
        get() = context.getStage()

    init {
        landscapeView.landscape = this
        root.landscape = this
    }

    fun getLandscapeView(): LandscapeView = landscapeView

    fun getModel(): Model = Model()

    /**
     * The name the manifest keys orientation info by, from the renderer's screen size.
     */
    fun getOrientation(): String {
        val renderer = context.getRenderer()
        return if (renderer.width > renderer.height) "landscape" else "portrait"
    }

    fun isPlay(): Boolean = play

    /**
     * Playing parts are active: the attached ones get setActive(value).
     */
    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        root.setActive(value)
    }

    /**
     * Puts the tree in [container], initialises it and runs its preload. The parts start when
     * the preload ends; only loaded ones are then attached, failed ones stay detached.
     */
    fun init(container: Container) {
        root.setContainer(container)
        root.init2()
        val task = root.requestPreloadTask()
        if (task == null) {
            ready()
            return
        }
        task.onFinishSignal.addOnce { ready() }
        task.start()
    }

    private fun ready() {
        if (root.disposed) return
        root.started = true
        for (part in ArrayList(root.children)) {
            if (!part.started) part.start()
        }
        root.attach()
    }

    fun update(delta: Delta) {
        root.update(delta)
    }

    open fun dispose() {
        root.dispatchPreDispose()
        root.dispose()
    }

    inner class Model {
        val mainInfo: LandscapeInfo
            get() = checkNotNull(info)
    }

    /**
     * The part at the top of the tree. It has no parent: the view and the display objects come
     * from the landscape and the container it is given.
     */
    open class Root : LandscapePart() {
        override val view: LandscapeView?
            get() = landscape.getLandscapeView()

        override fun findDobByPath(path: String): DisplayObject? {
            return DobUtil.findChildByPath(getContainer(), path)
        }

        override fun attach() {
            if (attached) return
            started = true
            attached = true
            onPrepareAttach()
            attachVisibleChildren()
            onAttached()
            refreshChildren()
        }
    }
}
