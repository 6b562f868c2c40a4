/*
 * Drives a titled page that switches the landscape navigator between an edit mode and a free
 * pan-and-zoom mode. onShow enters edit mode: it takes the horizon button off the toolbar, unhooks
 * and disables the navigator, hides the hint label and queues a save of the current landscape.
 * onHide undoes each of those steps, shows the hint text, rehooks the navigator signals and then
 * syncs toolbar, header and hint visibility to the navigator's current state.
 */
package app.landscape.edit

import core.Clock
import core.Logger
import i18n.Localizer
import ui.Button

class EditPageController : TitledPage(Localizer.translate("Pan and Crop")) {
    /**
     * Built on first access; checkNotNull throws IllegalStateException if the theme has no default
     * skin.
     */
    private val editButton by lazy {
        val editBt = Button()
        editBt.name = "RsButton"
        editBt.init()
        val textFormat =
            theme.getDefaultSkin()
        editBt.setFontStyle(checkNotNull(textFormat).getFontStyle())
        editBt.getLabel().setText(Localizer.translate("Edit Landscape"))
        editBt.onAction.add {
            Logger.debug("Edit page")
            Clock.mainThread.post { }
        }
        editBt
    }

    private val horizonButton by lazy {
        val editBt = Button()
        editBt.name = "RsButton"
        editBt.init()
        val textFormat =
            theme.getDefaultSkin()
        editBt.setFontStyle(checkNotNull(textFormat).getFontStyle())
        editBt.getLabel().setText(Localizer.translate("Horizon Level"))
        editBt.onAction.add {
            Logger.debug("Horizon page")
            Clock.mainThread.post { host.pushAndShowPageLater(host.extraPage) }
        }
        editBt
    }

    override fun onShow() {
        // horizonButton is created lazily on this first access, and onHide adds it back, so onShow
        // and onHide are expected to alternate.
        panel.getToolbar().removeChild(horizonButton)
        val editPage = controller.getNavigator()
        editPage.onPanStateChange.remove(::onPanStateChange)
        editPage.onTransformingChange.remove(::onLandscapeTransformingChange)
        editPage.setEnabled(false)
        host.messageLabel.isVisible = false
        controller.setEditMode(true)
        controller.selectTab("info")
        Clock.mainThread.post { LandscapeSaveTask(host.getLandscapeId()).start() }
    }

    private fun updateButtonVisibility() {
        // Toolbar and header stay hidden for as long as the navigator reports a transform in
        // progress.
        panel.getToolbar().isVisible = !controller.getNavigator().isTransforming()
        panel.getHeader().isVisible = !controller.getNavigator().isTransforming()
    }

    override fun onComplete() {

    }

    override fun onHide() {
        super.onHide()
        panel.getToolbar().addChild(horizonButton)
        host.messageLabel.isVisible = true
        host.messageLabel.getLabel().setText(
            """
        ${Localizer.translate("Arrange the landscape on the screen")}
        ${Localizer.translate("Zoom with your fingers")}
        """.trimIndent()
        )
        controller.setEditMode(false)
        controller.selectTab("manifest")
        val editPage = controller.getNavigator()
        editPage.setEnabled(true)
        editPage.onPanStateChange.add(::onPanStateChange)
        editPage.onTransformingChange.add(::onLandscapeTransformingChange)
        // Both updates run after the listeners are attached, so the UI matches the navigator state
        // even before any signal fires.
        updateHorizonVisibility()
        updateButtonVisibility()
    }

    private fun onPanStateChange(e: Any?) {
        updateHorizonVisibility()
    }

    private fun onLandscapeTransformingChange(e: Any?) {
        updateButtonVisibility()
    }

    private fun updateHorizonVisibility() {
        host.messageLabel.isVisible = !controller.getNavigator().isPanning()
    }
}
