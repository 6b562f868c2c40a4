/*
 * Drives the landscape edit wizard: it holds the current EditStep, a back stack and an optional
 * return page, and moves between steps on the action button, a step's done signal or a back press.
 * Navigation state changes on the main thread, while changes to the bottom bar, its action button
 * and label, and the window mode are posted to the UI thread and skipped once disposed. A session
 * begins with startWithImage, which runs sequential steps ending in landscape selection, or with
 * startWithLandscape, which runs a single step. It ends in stopEditing, which restores the saved
 * bottom layout.
 */
package app.landscape.edit

import crash.CrashReporter
import features.DebugFlags
import ui.layout.HContainer
import image.Bitmap
import app.screen.Rectangle
import ui.layout.LayoutParams
import ui.layout.OldLayout
import app.window.EditorWindow
import app.window.ImageImport
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task
import ui.Button
import core.Clock
import core.Logger
import i18n.Localizer
import yo.lib.mp.model.YoModel
import ui.layout.LayoutContainer

class WizardController(val window: EditorWindow) {
    lateinit var hContainer: HContainer
    /**
     * Holds the steps left behind by pushAndShowPage and is popped by onBackAction; it is cleared
     * whenever editing starts.
     */
    private val backStack = mutableListOf<EditStep>()
    /**
     * True only for sessions begun by startWithImage; while false, computeNextPage returns null,
     * so the action always finishes.
     */
    private var sequential = false
    /**
     * Read by getLandscapeId, which throws while this is null; startWithImage clears it and
     * startWithLandscape fills it from the landscape manager.
     */
    private var initialLandscapeId: String? = null
    private var photoBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    /**
     * Handed to DeleteLandscapeTask when back lands on an ImageEditPage, and cleared once that
     * delete starts.
     */
    var obsoleteLandscapePath: String? = null
        private set
    var currentPage: EditStep? = null
        private set

    /**
     * page to go back to when a page shown with pushAndShowPageLater() is done
     */
    private var returnPage: EditStep? = null
    var topLayout: LayoutContainer? = null
    var bottomLayout: LayoutContainer? = null
    private val actionButton: Button by lazy {
        val b = Button()
        b.name = "action-button"
        b.init()
        // Minimum width is 120 scaled by the display metrics, e.g. 240 at scale 2.
        b.setMinWidth(window.view.display.metrics.scale * 120)
        b
    }
    val messageLabel: Button by lazy {
        val b = Button()
        b.name = "message-label"
        b.init()
        b
    }

    /**
     * keeps old bottom section layout
     */
    private lateinit var oldBottomContainerLayout: OldLayout


    private val uiThread get() = window.threadController

    /**
     * Once true, every UI-thread block posted by this class returns without acting.
     */
    var isDisposed: Boolean = false
        private set
    /**
     * Set by startEditing and cleared by stopEditing; while false, showPage attaches pages without
     * starting them and onBackAction returns false.
     */
    var isRunning2: Boolean = false
        private set
    val controller: Rectangle get() = window.view.controller
    val actionPage: EditPageController by lazy { EditPageController() }
    val stubPage: StubPage by lazy { StubPage() }
    val landscapePage: LandscapePage by lazy { LandscapePage() }
    val hintPage: HintPage by lazy { HintPage() }
    val extraPage: HorizonEditTask by lazy { HorizonEditTask() }
    val pageChangedEvent = Signal<Any>()
    private val finishedEvent = Signal<Any>()

    lateinit var firstPage: EditStep

    /**
     * Uses the current step's isPanAllowed and falls back to true when no step is shown; the next
     * property does the same with isTransformAllowed.
     */
    val isFirstPageRunnable: Boolean get() = currentPage?.isPanAllowed ?: true

    val isLastPageRunnable: Boolean get() = currentPage?.isTransformAllowed ?: true

    /**
     * Null when no step is shown or when the step is not a TitledPage.
     */
    val currentPageTitle: String? get() {
        val p = currentPage

        return (p as? TitledPage)?.title
    }

    /**
     * Subscribed in startEditing. After each screen layout it posts finishPage for the current
     * step to the UI thread, but only when that step is a TitledPage.
     */
    private fun onAfterScreenLayout(e: Event) {
        val page = currentPage
        if (page !is TitledPage) return
        uiThread.post {
            if (isDisposed) return@post
            page.finishPage()
        }
    }

    /**
     * Shared by the action button and by each step's done signal. A pending return page wins;
     * otherwise the next sequential step is pushed, and when none is left the wizard finishes.
     */
    private fun onNextOrFinishAction() {
        Clock.mainThread.assertThread()
        Logger.info("onNextOrFinishAction(), page=" + currentPage)
        val back = returnPage
        if (back != null) {
            // Cleared before showPage so that updateNextButton drops the Done label and the next
            // action moves forward.
            returnPage = null
            showPage(back)
            return
        }
        val nextPage = computeNextPage()
        Logger.info("nextPage=$nextPage")
        if (nextPage == null) {
            finishWizard()
        } else {
            pushAndShowPage(nextPage)
        }
    }

    private fun pushAndShowPage(page: EditStep) {
        // The outgoing step is pushed so that back can return to it; nothing is pushed when no
        // step is shown.
        currentPage?.let { backStack.add(it) }
        showPage(page)
    }

    private fun startEditing() {
        if (isRunning2) throw Error("Already running")
        isRunning2 = true
        uiThread.post {
            if (isDisposed) return@post
            window.setMode(EditorWindow.Mode.EDIT_LANDSCAPE)
            val scale = window.view.display.metrics.scale
            controller.onAfterScreenLayout.add(this::onAfterScreenLayout)
            actionButton.onAction.add(this::onNextButtonAction)
            val bottom = controller.bottomContainer
            // The previous bottom layout is saved here so that the teardown in stopEditing can
            // restore it.
            oldBottomContainerLayout = bottom.layout
            val params = LayoutParams()
            params.setPaddingHorizontal(16 * scale)
            params.setPaddingBottom(16 * scale)
            params.setAlignment(7)
            bottom.layout = params
            bottom.addChild(messageLabel)

            messageLabel.setMaxWidth(400 * scale)
            messageLabel.setVisible(false)
            hContainer = HContainer()
            hContainer.setGap(4)
            hContainer.addItem(actionButton, 2)
            bottom.addChild(hContainer)
            controller.invalidate()
        }
        updateNextButton()
        // Cleared after the first step is shown, so a back press on that step stops editing.
        backStack.clear()
        // Both entry points call showPage first, so a null or already running step here is an
        // error.
        val page = currentPage ?: throw IllegalStateException("Required value was null.")
        if (page.isRunning()) throw IllegalStateException("page is already running page=$page")
        page.start()
    }

    private fun updateNextButton() {
        Clock.mainThread.assertThread()
        // For example, in a sequential session the hint page gives Next and the action page gives
        // Finish; a pending return page overrides both with Done.
        var text = Localizer.translate(if (sequential && computeNextPage() != null) "Next" else "Finish")
        if (returnPage != null) {
            text = Localizer.translate("Done")
        }
        uiThread.post {
            if (isDisposed) return@post
            // Shown when the step asks for it or a return page is pending, so Done is visible
            // whenever a return is possible.
            actionButton.setVisible(currentPage?.isNextButtonVisible == true || returnPage != null)
            actionButton.getLabel().setText(text)
            actionButton.validate()
        }
    }

    fun showPage(page: EditStep?) {
        Clock.mainThread.assertThread()
        // Showing the same step again does nothing, so it is neither restarted nor announced
        // again.
        if (currentPage == page) {
            return
        }
        currentPage?.let {
            if (it.isRunning()) {
                it.stop()
            }
            it.doneSignal?.remove(this::onPageDone)
        }
        currentPage = page
        page?.doneSignal?.add(this::onPageDone)
        page?.attach(this)
        // Before startEditing, steps are only attached; startEditing then starts the current one
        // itself.
        if (isRunning2) {
            page?.start()
        }
        pageChangedEvent.dispatch()
        updateNextButton()
    }

    private fun onPageDone(value: Any?) {
        onNextOrFinishAction()
    }

    private fun onNextButtonAction(e: Event) {
        Clock.mainThread.post {
            if (isDisposed) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * Sequence for sequential sessions: the first page, then hintPage (or landscapePage with the
     * stub flag), then actionPage, then null, which finishes.
     */
    private fun computeNextPage(): EditStep? {
        var next: EditStep? = null
        if (!sequential) return null
        val page = currentPage
        if (page == firstPage) {
            next = if (DebugFlags.useStubPage) landscapePage else hintPage
        } else if (page == hintPage) {
            next = actionPage
        } else if (page == landscapePage) {
            next = actionPage
        }

        return next
    }

    private fun finishWizard() {
        if (sequential) {
            // Only sequential sessions select the landscape here, and getLandscapeId throws if no
            // id has been set by then.
            window.selectLandscape(getLandscapeId(), true)
        }
        stopEditing()
    }

    fun getLandscapeId(): String {
        return initialLandscapeId ?: throw IllegalStateException("Required value was null.")
    }

    fun setInitialLandscapeId(id: String?) {
        initialLandscapeId = id
    }

    fun getPhoto(): Bitmap? = photoBitmap

    fun setPhoto(bitmap: Bitmap?) {
        photoBitmap = bitmap
    }

    fun getMask(): Bitmap? = maskBitmap

    fun setMask(bitmap: Bitmap?) {
        maskBitmap = bitmap
    }

    fun reloadLandscape() {
        window.selectLandscape(getLandscapeId(), true)
    }

    /**
     * Returns false only when editing is not running. Otherwise it returns to a pending return
     * page, pops the back stack, or stops editing when the stack is empty.
     */
    fun onBackAction(): Boolean {
        Clock.mainThread.assertThread()
        if (!isRunning2) return false
        val back = returnPage
        if (back != null) {
            returnPage = null
            showPage(back)
            return true
        }
        if (backStack.size > 0) {
            val prevPage = backStack.removeLast()
            // Going back onto an ImageEditPage starts the deletion of any pending obsolete
            // landscape.
            if (prevPage is ImageEditPage) {
                startDeleteObsolete()
            }
            Logger.info("onBackAction(), prevPage=$prevPage")
            showPage(prevPage)
            // With this debug flag, landing on a HintPage recurses once more to skip back past it.
            if (DebugFlags.skipHintPageOnBack && prevPage is HintPage) {
                return onBackAction()
            }
            return true
        }
        stopEditing()
        return true
    }

    private fun startDeleteObsolete() {
        val path = obsoleteLandscapePath
        if (path != null) {
            DeleteLandscapeTask(path).start()
            obsoleteLandscapePath = null
            finishedEvent.dispatch()
        }
    }

    /**
     * Marks the initial landscape as obsolete before committing, so a later back onto an
     * ImageEditPage deletes it.
     */
    fun saveTemporaryLandscape() {
        obsoleteLandscapePath = initialLandscapeId
        window.commitLandscape(true)
    }

    /**
     * Records the current step as the return target without pushing it onto the back stack; the
     * next action or back press returns there.
     */
    fun pushAndShowPageLater(page: EditStep) {
        returnPage = currentPage
        showPage(page)
    }

    fun startWithImage(imageSource: ImageImport.ImageSource) {
        Clock.mainThread.assertThread()
        sequential = true
        firstPage = if (DebugFlags.useStubPage) stubPage else ImageEditPage(imageSource)
        showPage(firstPage)
        initialLandscapeId = null
        obsoleteLandscapePath = null
        startEditing()
    }

    fun start2() {
        // Disposal is set first, so the teardown that stopEditing posts returns without acting,
        // like every other posted block.
        isDisposed = true
        Clock.mainThread.assertThread()
        stopEditing()
    }

    fun startWithLandscape(page: EditStep) {
        if (isRunning2) throw Error("Already running")
        sequential = false
        initialLandscapeId = YoModel.landscapeManager.resolveSelectedLandscapeId()
        // For an existing landscape, the same id serves as the obsolete path from the start.
        obsoleteLandscapePath = initialLandscapeId
        showPage(page)
        startEditing()
    }

    fun stopEditing() {
        Clock.mainThread.assertThread()
        if (!isRunning2) throw Error("Already running")
        isRunning2 = false
        sequential = false
        // Showing null stops the current step and removes its done handler.
        showPage(null)
        bottomLayout = null
        uiThread.post {
            if (isDisposed) return@post
            val bottom = controller.bottomContainer
            controller.onAfterScreenLayout.remove(this::onAfterScreenLayout)
            actionButton.onAction.remove(this::onNextButtonAction)
            bottom.removeChild(hContainer)
            bottom.removeChild(messageLabel)
            bottom.layout = oldBottomContainerLayout
            window.setMode(EditorWindow.Mode.REGULAR)
        }
    }

    /**
     * Deletes a local file or directory as a task; a failed delete is sent to the crash reporter
     * instead of being thrown.
     */
    private class DeleteLandscapeTask(private val absolutePath: String) : Task() {
        override fun doRun() {
            Logger.info("Deleting obsolete landscape, absolutePath=$absolutePath")
            if (!LocalFile(absolutePath).delete()) {
                CrashReporter.report(IllegalStateException("Delete of file or dir failed. absolutePath=" + absolutePath))
            }
            Logger.info("Delete ok")
        }
    }
}
