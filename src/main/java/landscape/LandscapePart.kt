/*
 * Builds a tree of landscape parts. Each part may own a display object (dob), which it either
 * finds by name in its parent's container or creates and inserts there. A part goes through init2,
 * which resolves landscape and context and creates an optional preload task. It then goes through
 * start, which runs onStart once, and attach, which finds or creates the dob and attaches visible,
 * loaded children; detach and dispose undo this. A part attaches only when its parent is attached,
 * it is visible and its preload has finished, and addChildAt, setVisible and the preload listener
 * each retry attach when these conditions newly hold. Subclasses hook in through the protected on*
 * methods, and each part caches its inherited alpha and whether any descendant has its own alpha.
 */
package landscape

import app.model.Delta
import app.model.LandscapeContext
import core.AppContext
import crash.CrashReporter
import features.LandscapeFeatures
import core.Logger
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil
import rs.lib.mp.pixi.LeafContainer
import rs.lib.mp.pixi.MpPixiRenderer
import app.gl.Point
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TimeoutTask

/**
 * Landscape part is a base display object map that depends on landscape
 */
open class LandscapePart {
    /**
     * Dob position as read at the end of createDob. updateTransform adds it to the view point, and
     * detachDob writes it back onto the dob. Null until the first createDob.
     */
    private var position: Point? = null
    /**
     * Dob height measured at the end of createDob and used as the denominator of the Y scale in
     * updateTransform. It is 0 before any dob has been created.
     */
    private var scale = 0f
    /**
     * Guards cachedHidden, the memoized result of hasChildAlpha; nothing in this class clears it
     * once set.
     */
    private var hasCachedHidden: Boolean = false
    /**
     * Guards cachedDepth, the memoized result of getInheritedAlpha; resetDepth clears it for this
     * part and for descendants without their own alpha.
     */
    private var hasCachedDepth = false

    private var cachedHidden = false
    private var cachedDepth: Float = Float.NaN
    /**
     * Own alpha. NaN means unset, so getInheritedAlpha takes the first defined value found up the
     * parent chain.
     */
    private var alpha: Float = Float.NaN
    /**
     * When not NaN, updateTransform reads the view point at this value and uses its y for the
     * dob's Y.
     */
    @JvmField
    protected var anchorX = Float.NaN
    /**
     * When not NaN, the view point at this value sets the dob's Y scale relative to the measured
     * height.
     */
    private var anchorY = Float.NaN
    /**
     * Value given to setPseudoZ. Once attached it is divided by the view's pixels per meter into
     * pseudoZPixels.
     */
    private var pseudoZ: Float = Float.NaN
    /**
     * When not NaN, createDob multiplies it by pixels per meter and passes the product to the
     * dob's setPseudoZ.
     */
    private var pseudoZPixels: Float = Float.NaN
    private var visible = true //be default part is visible

    /**
     * When false, getContainer requires an explicitly set container, and attach skips attaching
     * children.
     */
    @JvmField
    protected var containerOwned = true
    /**
     * Set by the constructor when given, otherwise copied from the parent in init2; reading it
     * before then throws.
     */
    lateinit var landscape: Landscape
    @JvmField
    var parent: LandscapePart? = null
    /**
     * Assigned from the landscape in init2, so the renderer and color transforms are only usable
     * after init2.
     */
    lateinit var context: LandscapeContext
    @JvmField
    var dob: DisplayObject? = null

    /**
     * Container set through setContainer. When null and the container is owned, getContainer falls
     * back to the dob, then to the parent's container.
     */
    @JvmField
    protected var container: Container? = null
    /**
     * Dob created by createDefaultDob when no named child exists. A later createDob reuses it, and
     * removeDob takes it out of its parent.
     */
    @JvmField
    protected var placeholder: DisplayObject? = null
    @JvmField
    var name: String? = null
    /**
     * Optional task built in init2 and cleared by PreloadFinishListener once it finishes.
     */
    private var preloadTask: Task? = null

    /**
     * True once the preload task has succeeded, or at once in init2 when there is none. Attach is
     * only attempted for loaded parts.
     */
    private var loaded: Boolean = false

    @JvmField
    var disposed: Boolean = false

    /**
     * Set by init2, so a second init2 throws and addChildAt initializes only children that are not
     * yet initialized.
     */
    private var initialized: Boolean = false

    @JvmField
    var started: Boolean = false

    @JvmField
    var attached: Boolean = false
    /**
     * Set after loadDob has run on this part; from then on, attachShallow also calls loadDob on
     * every child.
     */
    private var dobReady: Boolean = false
    /**
     * True when no named child was found, or when the child found is an empty non-leaf container.
     */
    private var createdDob: Boolean = false
    /**
     * When not NaN, multiplied by the view scale and applied to a newly placed default dob;
     * ignored when the dob was found by name.
     */
    @JvmField
    var offsetX = Float.NaN
    @JvmField
    var offsetY = Float.NaN

    /**
     * When true, a found non-container dob is put inside a new Container that takes its place,
     * position and name.
     */
    @JvmField
    var wrapNonContainer = false

    /**
     * Name of the dob in the parent's container; the first slash splits off an intermediate
     * container name. Null means the part creates no dob.
     */
    @JvmField
    protected var path: String? = null
    /**
     * Null appends a new dob, "#first" puts it at index 0, and any other value names the sibling
     * it is inserted before.
     */
    private val anchor: String? // anchor location

    @JvmField
    var changeSignal = Signal<Any?>()

    /**
     * Taken from the parent and computed once on first read, so a part read before it has a parent
     * keeps null.
     */
    open val view: LandscapeView? by lazy {
        parent?.view
    }

    /**
     * Throws IllegalStateException when view is null; updateTransform, setPseudoZ and attach
     * depend on it.
     */
    val viewRequired: LandscapeView by lazy {
        checkNotNull(view)
    }

    /**
     * Child parts in order. detachChildren iterates over a copy because detaching may change the
     * list.
     */
    @JvmField
    var children = ArrayList<LandscapePart>()

    /**
     * Construct with Landscape
     */
    constructor(landscape: Landscape?, path: String?, anchor: String? = null) {
        this.path = path
        this.anchor = anchor
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    /**
     * For parts that receive their landscape from the parent in init2.
     */
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    /**
     * -1 means no timeout; any other value makes requestPreloadTask wrap its result in a
     * TimeoutTask with this value.
     */
    private var timeout: Long = -1L

    /**
     * Dispose
     */
    protected open fun onDispose() {

    }

    /**
     * Called for every part of the hierarchy by dispatchPreDispose().
     */
    protected open fun onPreDispose() {

    }

    /**
     * virtual init function
     */
    protected open fun onInit() {

    }

    /**
     * Update part/dob for stage. Base implementation does nothing
     *
     * @param delta between particular updates
     */
    protected open fun onUpdate(delta: Delta) {
    }

    /**
     * Refresh part/dob. Base implementation does nothing
     */
    protected open fun onRefresh() {
    }

    /**
     * Load dob. Base implementation does nothing
     */
    protected open fun onLoadDob() {
    }

    /**
     * Prepare part for active state
     *
     * @param value - if true - set part active
     */
    protected open fun onActiveChanged(value: Boolean) {
    }

    /**
     * Start landscape part. Base implementation does nothing
     */
    protected open fun onStart() {
    }

    /**
     * @param path name of an object or region or tag
     * @return if object with this name is a part of current part
     */
    protected open fun matchesPath(path: String): Boolean {
        return false
    }

    /**
     * Attach is setting the state attached to true, f.e. linking dob with outer external world
     */
    protected open fun onAttached() {

    }

    /**
     * Attach shallow
     */
    protected open fun onAttachShallow() {

    }

    /**
     * Prepare attached
     */
    protected open fun onPrepareAttach() {

    }

    /**
     * Called when the container is replaced
     */
    protected open fun onDetachContainer() {

    }

    /**
     * Detaches shallow
     */
    protected open fun onDetachShallow() {

    }

    /**
     * Call start() after landscape is ready
     */
    private fun startShallow() {
        // Runs only onStart, without children or attaching; attach uses it to start a part that
        // was never started.
        if (started) {
            Logger.warn("LandscapePart.startShallow(), second time call")
            return
        }
        onStart()
        started = true
    }

    /**
     * Hide named sprite
     */
    private fun hideNamedSprite() {
        // Used for parts that are not visible, so that a baked child with the same path in the
        // parent's container stays hidden. A part without a path does nothing here.
        val namePath = path ?: return
        val parentScheme = checkNotNull(parent)
        val namedChild = DobUtil.findChildByPath(parentScheme.getContainer(), namePath)
        namedChild?.let {
            it.setVisible(false)
        }

    }

    fun containsPath(path: String): Boolean {
        // Depth-first search. The base matchesPath always returns false, so only subclass
        // overrides can make this true.
        if (matchesPath(path)) return true
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.containsPath(path)) return true
        }
        return false
    }

    /**
     * Call start() after landscape is ready
     */
    fun start() {
        if (started) {
            Logger.warn("LandscapePart.start(), second time call")
            return
        }
        // The started flag is set before the children start, so a repeated start on this part only
        // logs a warning.
        startShallow()
        val parent = checkNotNull(this.parent)
        // Starting attaches this part only when the parent is already attached. Visible parts
        // attach without a loaded check here, and hidden ones only hide their named sprite.
        if (parent.attached) {
            if (visible) {
                onPrepareAttach()
                attachShallow()
            } else {
                hideNamedSprite()
            }
        }

        // Starts children added before this start; addChildAt starts children added later.
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.started) continue
            part.start()
        }
        // attachShallow above sets attached, so a part attached during start gets its onAttached
        // call here rather than from attach().
        if (attached) {
            onAttached();
        }
    }

    /**
     * Places the dob according to its depth and the anchors.
     */
    protected open fun updateTransform() {
        val pixi = dob ?: return
        // The inherited alpha, not a position, is the argument to getPointAt. At the landscape
        // root this is NaN, which is passed through as is.
        val h1Position = getInheritedAlpha()
        var xy = viewRequired.getPointAt(h1Position)

        position?.let {
            pixi.setX(it.x + xy.x)
            if (!java.lang.Float.isNaN(anchorX)) {
                xy = viewRequired.getPointAt(anchorX)
            }
            pixi.setY(it.y + xy.y)
            // Y before the anchorY lookup, so the difference below is the vertical span between
            // the two view points.
            val hStartY = xy.y
            if (!java.lang.Float.isNaN(anchorY)) {
                xy = viewRequired.getPointAt(anchorY)
                val height = xy.y - hStartY
                // Example: a measured height (scale) of 100 and an anchorY point 20 px below give
                // scaleY (20 + 100) / 100 = 1.2.
                pixi.setScaleY((height + scale) / scale)
            }
        } ?: run {
            pixi.setX(xy.x)
            pixi.setY(xy.y)
        }
    }

    /**
     * Set pseudoZ and convert it with pixels per meter of the view when attached
     */
    fun setPseudoZ(value: Float) {
        // Before attach, the value is only stored and attach converts it. Example: pseudoZ 4 with
        // 2 pixels per meter gives pseudoZPixels 2.
        pseudoZ = value
        if (!attached) return
        val metrics = viewRequired.metrics
        val meter = metrics.pixelsPerMeter
        // Throws IllegalStateException naming the path when pixels per meter is NaN.
        if (meter.isNaN()) error("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=$path")
        setPseudoZPixels(pseudoZ / meter)
    }

    open fun getAlpha(): Float {
        return alpha
    }

    open fun setAlpha(value: Float) {
        // Float == follows IEEE here, so setting NaN over NaN is not equal and still resets the
        // caches.
        if (alpha == value) return
        alpha = value
        // Clears the cached inherited alpha of this part and of the descendants that inherit from
        // it.
        resetDepth(this)
    }

    /**
     * Apply ground color transform to dob
     */
    protected fun applyGroundTransform(ob: DisplayObject?, h1: Float) {
        // A null dob is reported to the crash reporter and skipped instead of thrown.
        if (ob == null) {
            CrashReporter.report(IllegalArgumentException("ob is null"))
            return
        }
        applyColorTransform(ob, h1, "ground")
    }

    /**
     * Get dob container. If container is not set, take parent container
     */
    fun getContainer(): Container {
        // When the container is not owned, only an explicitly set container is accepted; null
        // throws after recording the landscape id.
        if (!containerOwned) {
            val container = container
            if (container == null) {
                CrashReporter.setString("landscape", landscape.info?.id)
                error("container is null unexpectedly, this=$this")
            }
            return container
        }
        // Owned case: the explicit container first, then the own dob, then the parent's container
        // recursively. A result that is not a Container throws.
        var result: DisplayObject? = container
        result = result ?: dob
        if (result == null) {
            val parent = checkNotNull(parent)
            result = parent.getContainer()
        }
        if (result !is Container) throw IllegalStateException()
        return result
    }

    /**
     * Whether this part or one of its ancestors has a container
     */
    open fun hasContainer(): Boolean {
        // Walks up to the first part with a container. Reaching a part whose parent is null throws
        // from checkNotNull instead of returning false.
        if (container == null) {
            val parent = checkNotNull(parent)
            if (!parent.hasContainer()) return false
        }
        return true
    }

    fun setContainer(ob: Container) {
        val current = container
        // The same instance is a no-op. Replacing an existing container first detaches attached
        // children and calls onDetachContainer.
        if (current === ob) return
        if (current != null) {
            detachChildren()
            onDetachContainer()
        }
        container = ob
        // Children are reattached only when this part is attached and the new container already
        // holds display children.
        if (attached && ob.children.size != 0) {
            onPrepareAttach()
            attachVisibleChildren()
        }
    }

    fun getRenderer(): MpPixiRenderer {
        return context.getRenderer()
    }

    fun getAppContext(): AppContext {
        return landscape.context.appContext
    }

    /**
     * Get stage
     */
    fun getStage(): Stage {
        // Throws IllegalStateException when the landscape has no stage.
        return checkNotNull(landscape.stage)
    }

    open fun getScale(): Float {
        return this.viewRequired.scale
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun getLandscapeInfo(): LandscapeFeatures {
        return landscape.features
    }


    /**
     * Call it when this object is removed from screen forever
     */
    fun dispatchPreDispose() {
        // Runs on this part first, then on each child in order; nothing is detached or disposed
        // here.
        onPreDispose()
        for (i in 0 until children.size) {
            val part = children[i]
            part.dispatchPreDispose()
        }
    }

    /**
     * Get whether it is in play mode
     *
     * @return part isPlay
     */
    open fun isPlaying(): Boolean {
        return landscape.isPlay()
    }

    /**
     * Checks if the preload task has finished successfully or there was none
     *
     * @return part if load
     */
    fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * @return true if the dob was not found in the parent container
     */
    fun isCreatedDob(): Boolean {
        return createdDob
    }

    open fun setPseudoZPixels(value: Float) {
        // Skips values equal under MathUtils.isEqual.
        if (MathUtils.isEqual(pseudoZPixels, value)) return
        pseudoZPixels = value
    }

    open fun getPseudoZPixels(): Float {
        return pseudoZPixels
    }

    private fun detachDob() {
        // removeDob drops a placeholder from its parent. The stored position is then written back
        // and the reference cleared, so the next createDob looks the dob up again.
        val dob = checkNotNull(dob)
        removeDob()
        position?.let {
            dob.setX(it.x.toFloat())
            dob.setY(it.y.toFloat())
        }
        this.dob = null
    }

    fun setVisible(value: Boolean) {
        // Showing attaches only when the parent is attached and this part is loaded. Hiding
        // detaches only an attached part, and then hides its named sprite.
        if (this.visible == value) return
        this.visible = value
        if (value) {
            val parent = checkNotNull(this.parent)
            if (parent.attached && loaded) {
                attach()
            }
            return
        }
        if (!attached) return
        detach()
        hideNamedSprite()

    }

    protected open fun createDob() {
        // Without a path the part gets no dob. Example: path "trees/oak" looks up "trees" in the
        // parent's container and then "oak" inside it; if "trees" is not a container, a warning is
        // logged and no dob is set.
        val path = this.path ?: return
        var parent = checkNotNull(this.parent?.getContainer())
        var dob: DisplayObject?
        var name = path
        val isEmbedded = (path.indexOf("/") != -1)
        if (isEmbedded) {
            name = path.substring(path.indexOf("/") + 1)
            val parent2Name = path.substring(0, path.indexOf("/"))
            dob = DobUtil.findChildByPath(parent, parent2Name)
            if (dob is Container) {
                parent = dob
            } else {
                Logger.warn("LandscapePart.doAttachDob(), parent is not container")
                return
            }
        }
        // A found child is reused; only when none exists is a placeholder or default dob inserted.
        dob = parent.getChildByNameOrNull(name)
        createdDob = dob == null
        val view = view
        // Pixels per meter is used only when the view exists and is created; otherwise the factor
        // is 1.
        val meter = if (view != null && view.isCreated) view.metrics.pixelsPerMeter else 1f
        if (dob != null) {
            // A found dob is made visible again, which undoes an earlier hideNamedSprite.
            dob.setVisible(true)
            if (dob !is Container && wrapNonContainer) {
                val wrapper = Container().also {
                    it.x = dob.x
                    it.y = dob.y
                    it.name = dob.name
                    if (dob is Container) {
                        it.isInteractive = dob.isInteractive
                    }
                }
                // The wrapper takes the dob's index, so sibling order is kept. The original dob
                // moves to 0,0 inside the wrapper under the name "content".
                val d2 = parent
                val index = d2.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = "content"
                wrapper.addChild(dob)
                d2.addChildAt(wrapper, index)
                dob = wrapper
            }
            // An empty container found by name is filled by the part itself
            createdDob = dob is Container && dob !is LeafContainer && dob.children.size == 0
            if (!java.lang.Float.isNaN(getPseudoZPixels())) {
                dob.setPseudoZ(getPseudoZPixels() * meter)
            }
            this.dob = dob

        } else {
            // The placeholder from an earlier createDob is reused before a new default dob is
            // made. A null from createDefaultDob throws.
            dob = placeholder
            if (dob == null) {
                dob = checkNotNull(createDefaultDob())
                this.placeholder = dob
            }
            if (!java.lang.Float.isNaN(getPseudoZPixels())) {
                dob.setPseudoZ(getPseudoZPixels() * meter)
            }
            this.dob = dob
            if (!java.lang.Float.isNaN(getPseudoZPixels())) {
                dob.setPseudoZ(getPseudoZPixels() * meter)
            }
            // Offsets are in view units and are scaled by view.scale. Example: offsetX 10 at scale
            // 2 puts the dob at x 20.
            if (view != null) {
                val scale = view.scale
                if (!java.lang.Float.isNaN(offsetX)) dob.setX(offsetX * scale)
                if (!java.lang.Float.isNaN(offsetY)) dob.setY(offsetY * scale)
            }
            dob.name = name
            if (anchor == null) {
                parent.addChild(dob)
            } else if (anchor == "#first") {
                parent.addChildAt(dob, 0)
            } else {
                val anchorDob = parent.getChildByNameOrNull(anchor)
                // Inserting at the anchor's index puts the dob just before the anchor. When the
                // anchor is missing, size - 1 puts the dob before the current last child, or first
                // in an empty parent.
                var index = maxOf(0, parent.children.size - 1)
                if (anchorDob == null) {
                    Logger.warn("LandscapePart.doAttachDob(), anchor not found, path=$path, anchor=$anchor")
                } else {
                    index = parent.children.indexOf(anchorDob)
                    if (index == -1) {
                        Logger.warn("LandscapePart, anchorIndex = -1, path=$path, anchor=$anchor")
                        index = parent.children.size - 1
                    }
                }
                parent.addChildAt(dob, index)
            }
        }

        // Position and height are taken from the final dob in both branches, after wrapping,
        // offsets and insertion.
        setPosition(dob.x, dob.y)
        this.scale = DobUtil.getHeight(checkNotNull(this.dob))
    }

    protected open fun createDefaultDob(): DisplayObject? {
        // Subclasses may return another dob; returning null makes createDob throw.
        return Container()
    }

    protected open fun removeDob() {
        // Only the placeholder is removed; a dob found by name stays in its container.
        placeholder?.run {
            parent?.removeChild(this)
        }
    }

    open fun setActive(value: Boolean) {
        // Notifies this part first, then recurses only into attached children, so detached
        // subtrees are skipped.
        val part = this
        part.onActiveChanged(value)
        val list = children
        for (i in list.indices) {
            val child = list[i]
            if (!child.attached) continue
            child.setActive(value)
        }
    }

    protected fun applyColorTransform(ob: DisplayObject, value: Float, tag: String) {
        // Requests the dob's color transform, lets the context fill it for the value and tag, then
        // applies it, in that order.
        val cs = ob.requestColorTransform()
        context.applyColorTransform(cs, value, tag)
        ob.applyColorTransform()
    }

    /**
     * Set dob position
     */

    private fun setPosition(x: Float, y: Float) {
        // Reuses the existing Point instead of allocating a new one on every createDob.
        var position = position
        if (position == null) {
            position = Point(x, y)
            this.position = position
        }
        position.x = x
        position.y = y
    }

    open fun attach() {
        // A null parent is reported to the crash reporter but does not stop the attach.
        if (parent == null) {
            CrashReporter.setString("this", toString())
            CrashReporter.report(IllegalStateException("parent is null"))
        }
        // Attaching an unstarted part runs only onStart, not start(), so its children are not
        // started here.
        if (!started) {
            startShallow()
        }
        if (attached) {
            Logger.warn("LandscapePart.attach(), second call")
            return
        }
        // A pseudoZ set before attach is converted now that the view metrics can be read.
        if (!pseudoZ.isNaN()) {
            val meter = viewRequired.metrics.pixelsPerMeter
            setPseudoZPixels(pseudoZ / meter)
        }
        attachShallow()
        // Parts whose container is not owned skip their children here; setContainer attaches them
        // once a container is set.
        if (containerOwned) {
            onPrepareAttach()
            attachVisibleChildren()
        }

        onAttached()
        // Refresh runs after onAttached. The started check inside it passes because of the
        // startShallow above.
        refreshChildren()
    }

    /**
     * Runs onLoadDob on this part and on every attached descendant, then marks this part so that
     * later attachShallow calls also load its children.
     */
    fun loadDob() {
        onLoadDob()

        for (i in 0 until children.size) {
            val part = children[i]
            if (!part.attached) continue
            part.loadDob()
        }
        dobReady = true
    }

    /**
     * Hidden children get their named sprite hidden. Visible ones attach only if loaded and not
     * yet attached; the rest wait for their preload listener.
     */
    protected fun attachVisibleChildren() {
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.isVisible()) {
                if (!part.attached && part.loaded) part.attach()
            } else {
                part.hideNamedSprite()
            }

        }
    }

    /**
     * Refreshes this part and its attached visible children once started
     */
    fun refreshChildren() {
        // Does nothing before start. Detached or hidden children and their subtrees are skipped.
        if (!started) return
        onRefresh()

        for (i in 0 until children.size) {
            val part = children[i]
            if (!part.attached) continue
            if (!part.isVisible()) continue
            part.refreshChildren()
        }
    }

    fun update(delta: Delta) {
        // The whole subtree is skipped while this part is not attached; each child checks its own
        // attached flag.
        if (!attached) return
        onUpdate(delta)
        for (i in 0 until children.size) {
            val part = children[i]
            part.update(delta)
        }
    }

    open fun refreshTransform() {
        updateTransform()
    }

    /**
     * Call attached here
     */
    private fun attachShallow() {
        // Sets attached, creates or finds the dob, then calls onAttachShallow. Unlike attach, it
        // neither attaches children nor calls onAttached.
        if (attached) {
            Logger.warn("LandscapePart.attachShallow(), second call")
            return
        }
        if (parent == null) {
            CrashReporter.setString("this", toString())
            CrashReporter.report(IllegalStateException("parent is null"))
        }
        // attached is set before the dob is created, so a re-entrant attachShallow only logs a
        // warning.
        attached = true

        ensureDobAttached()
        onAttachShallow()
        for (i in 0 until children.size) {
            val part = children[i]
            // Children load their dob only after this part has run loadDob at least once.
            if (dobReady) {
                part.loadDob()
            }
        }
    }

    private fun ensureDobAttached() {
        // An existing dob is kept and only logged; detachDob clears it so the next attach looks it
        // up again.
        if (dob != null) {
            Logger.warn("LandscapePart.attachDob(), sprite is already attached, this=$this")
            return
        }
        createDob()

    }

    /**
     * @return required dob
     */
    fun getDobRequired(): DisplayObject {
        return checkNotNull(dob)
    }

    /**
     * @return parent or throw exception if null
     */
    fun getParentRequired(): LandscapePart {
        return checkNotNull(parent)
    }

    open fun findDobByPath(path: String): DisplayObject? {
        // Delegates to the parent. A chain that reaches a part without a parent throws from
        // checkNotNull unless an override answers first.
        val parent = checkNotNull(parent)
        return parent.findDobByPath(path)
    }

    fun requireDobByPath(path: String): DisplayObject {
        return checkNotNull(findDobByPath(path))
    }

    /**
     * Own alpha or the first defined one up the hierarchy, cached
     */
    protected fun getInheritedAlpha(): Float {
        // Returns the cached value until resetDepth clears it.
        if (hasCachedDepth) {
            return cachedDepth
        }
        var p: LandscapePart = this
        val landscapeRoot = landscape.root
        // The landscape root answers NaN and does not cache it.
        if (p === landscapeRoot) return Float.NaN
        var depth = getAlpha()
        // Example: own alpha NaN, parent NaN, grandparent 0.5 gives 0.5. If every alpha up to the
        // root is NaN, the result is the root's own alpha.
        while (java.lang.Float.isNaN(depth) && p !== landscapeRoot) {
            p = checkNotNull(p.parent)
            depth = p.getAlpha()
        }
        cachedDepth = depth
        hasCachedDepth = true
        return depth
    }

    open fun detach() {
        if (!attached) {
            Logger.warn("LandscapePart.detach(), part is not attached")
            return
        }
        attached = false
        // Detaching is depth-first: children detach their own subtrees before this part signals,
        // calls onDetachShallow and drops its dob.
        detachChildren()

        changeSignal.dispatch(null)

        onDetachShallow()
        if (dob != null) {
            detachDob()
        }

    }

    protected fun detachChildren() {
        // The copy lets children change the children list during detach without entries being
        // skipped.
        val list = ArrayList<LandscapePart>(children.size)
        for (i in 0 until children.size) {
            list.add(children[i])
        }
        for (i in list.indices) {
            val part = list.get(i)
            if (!part.attached) continue
            part.detach()
        }
    }

    fun removeChild(component: LandscapePart) {
        // A part that belongs to another parent is left untouched.
        if (component.parent != this) {
            return
        }
        if (component.attached) {
            component.detach()
        }
        val childIndex = children.indexOf(component)
        if (childIndex != -1) {
            children.removeAt(childIndex)
        } else {
            Logger.warn("LandscapePart.remove(), child not found in parent array.")
        }
        component.parent = null
        if (component.attached) {
            CrashReporter.setString("child", component.toString())
            CrashReporter.report(IllegalStateException("child is attached after removal"))
        }

    }

    fun addChildAt(index: Int, child: LandscapePart) {
        // A child is first moved out of its previous parent, and index -1 appends. It then catches
        // up with this part: init2 if this part is initialized, start if started, and attach if
        // attached and the child is loaded and visible.
        val pp = child.parent
        if (pp != null) {
            pp.removeChild(child)
        }
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        if (this.initialized && !child.initialized) {
            child.init2()
        }
        if (started && !child.started) {
            child.start()
        }
        if (attached && !child.attached && child.loaded && child.isVisible()) {
            child.attach()
        }
    }

    fun addChild(child: LandscapePart) {
        addChildAt(-1, child)
    }

    fun removeAllChildren() {
        // Each dispose removes the child through removeChild, so index 0 moves on to the next
        // child; the counter gives up after 1001 disposals without the list emptying.
        var i = 1000
        while (children.size != 0) {
            val part: LandscapePart = children.get(0)
            part.dispose()
            if (--i < 0) {
                Logger.warn("infinite loop in LandscapePart")
                break
            }
        }
        // A fresh list replaces the old one, so any children left after the loop are dropped
        // without being disposed.
        children = ArrayList<LandscapePart>()
    }

    open fun dispose() {
        // Order: detach, dispose children, onDispose, then unlink from the parent; disposed is set
        // last.
        if (attached) {
            detach()
        }
        removeAllChildren()
        onDispose()
        parent?.removeChild(this)
        parent = null
        disposed = true
    }

    protected fun setPreloadTask(value: Task?) {
        preloadTask = value
    }

    protected fun setTimeout(value: Long) {
        timeout = value
    }

    /**
     * Create your preload task here to load some resources
     *
     * @return task to preload
     */
    protected open fun createPreloadTask(): Task? {
        return null
    }

    /**
     * This call is expected to recursively create composite scenario of tasks
     *
     * @return composite task or null
     */
    fun requestPreloadTask(): Task? {
        // Recursive: returns this part's own task, or a CompositeTask of the own task plus every
        // child's result; null when the whole subtree has no tasks.
        var result: Task? = preloadTask
        var compositeTask: CompositeTask? = null
        for (i in children.indices) {
            val childTask = children.get(i).requestPreloadTask() ?: continue
            if (compositeTask == null) {
                // The composite is created at the first child task and takes this part's own task
                // as its first member. Example: own P, children A and B give Composite[P, A, B].
                compositeTask =
                    CompositeTask().also { task ->
                    task.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=$this"
                    result?.let { task.add(it) }
                    result = task
                }
            }
            compositeTask.add(childTask)
        }
        // Example: timeout 5000 gives TimeoutTask(5000, result). With no tasks at all, null is
        // returned and the timeout is unused.
        if (timeout != -1L && result != null) {
            result = TimeoutTask(timeout, result!!)
        }
        return result
    }

    /**
     * Whether any child or descendant has its own alpha, cached
     *
     * @return value
     */
    fun hasChildAlpha(): Boolean {
        // Returns the cached answer on every later call, even after children or their alpha
        // change.
        if (hasCachedHidden) {
            return cachedHidden
        }
        var result = false
        for (i in 0 until children.size) {
            val part = children[i]
            // Example: the first child is NaN with nothing below it and the second child is 0.3,
            // so the result is true and the loop stops.
            result = !part.getAlpha().isNaN() || part.hasChildAlpha()
            if (result) break
        }
        cachedHidden = result
        hasCachedHidden = true
        return result
    }

    /**
     * Must be called at a very beginning when all parents have landscapes.
     * Assumed to be one time call.
     */
    fun init2() {
        // Requires this part or its parent to have a landscape; a parent without one makes the
        // lateinit read throw.
        if (this.initialized) throw IllegalStateException("init() called for the second time")
        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(parent).landscape
        }
        this.initialized = true
        context = landscape.context
        onInit()
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.initialized) continue
            part.init2()
        }
        // The preload task is created after onInit and after the children are initialized. No task
        // means loaded is true at once.
        preloadTask = createPreloadTask()
        if (preloadTask == null) {
            loaded = true
        }
        preloadTask?.let {
            if (!it.hasName()) it.name = "LandscapePart.preloadTask, path=$path"
            // addOnce, so the listener handles a single finish of this task.
            it.onFinishSignal.addOnce(PreloadFinishListener(it, this))
        }

    }

    /**
     * Runs when the preload task finishes. It reports any error, stores success in loaded,
     * attaches the part if it is visible, not attached, loaded and its parent is attached, then
     * clears the preload task.
     */
    class PreloadFinishListener(val task: Task, val part: LandscapePart) : EventListener<Event> {
        override fun onEvent(value: Event?) {
            task.error?.let {
                CrashReporter.setString("part.name", part.name)
                CrashReporter.setString("error.internal", it.getInternalMessage())
                CrashReporter.report(IllegalStateException("LandscapePart load error"))
            }
            // A failed task leaves loaded false, so the part is not attached.
            part.loaded = task.isSuccess
            if (part.isVisible() && !part.attached && null != part.parent && part.parent!!.attached && part.isLoaded()) {
                part.attach()
            }
            // Cleared after the attach attempt, so later requestPreloadTask calls include only
            // child tasks.
            part.setPreloadTask(null)
        }
    }

    override fun toString(): String {
        // The name is added to the default description to make crash reports easier to read.
        if (name != null) {
            return super.toString() + ", name=" + name
        }
        return super.toString()
    }

    companion object {
        /**
         * Stops at children that have their own alpha, because getInheritedAlpha returns their own
         * value without consulting this part.
         */
        private fun resetDepth(part: LandscapePart) {
            part.cachedDepth = Float.NaN
            part.hasCachedDepth = false
            val children = part.children
            for (i in 0 until children.size) {
                val child = children[i]
                if (child.getAlpha().isNaN()) {
                    resetDepth(child)
                }
            }
        }
    }
}
