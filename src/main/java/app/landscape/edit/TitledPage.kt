/*
 * Base for edit steps that carry a title. It exposes the window's screen controller, stage, theme,
 * font provider and panel as getters that are read again on each access, and it posts its start
 * and stop hooks to the UI thread. completePage and finishPage assert the UI thread and both end
 * in onComplete.
 */
package app.landscape.edit

import app.screen.Rectangle
import rs.lib.mp.pixi.Sprite

abstract class TitledPage(val title: String): EditStep() {
    val uiThread get() = host.window.threadController
    val controller get(): Rectangle = host.window.view.controller
    val stage get(): Sprite = controller.stage
    protected val theme get() = controller.theme
    protected val fontProvider get() = controller.fontProvider
    protected val panel get() = controller.panel

    fun completePage() {
      uiThread.assertThread()
      onComplete()
    }

    /**
     * Delegates to completePage, so the thread is checked twice but onComplete runs once.
     */
    fun finishPage() {
        uiThread.assertThread()
        completePage()
    }

    private fun handleShow() {
        onShow()
    }

    private fun handleHide() {
        onHide()
    }

    override fun onStop() {
        uiThread.post {
            handleShow()
        }
    }

    override fun onStart() {
        uiThread.post {
            handleHide()
        }
    }

    protected open fun onShow() {
    }

    protected open fun onHide() {
    }

    protected open fun onComplete() {
    }
}
