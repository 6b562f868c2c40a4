package app.landscape.edit

import core.Clock
import core.Logger
import i18n.Localizer
import ui.Button

class EditPageController : TitledPage(Localizer.get("Pan and Crop")) {
    /**
     * Built on first access, so host must be ready by then.
     */
    private val editButton by lazy {
        val editBt = Button()
        editBt.name = "RsButton"
        editBt.init()
        val textFormat =
            host.getApp().getScreen().getUi().getTheme().getDefaultSkin()
        editBt.setFontStyle(checkNotNull(textFormat).getFontStyle())
        editBt.getLabel().setText(Localizer.get("Edit Landscape"))
        editBt.onClick.add {
            Logger.debug("Edit page")
            Clock.getMainThread().post { }
        }
        editBt
    }

    private val horizonButton by lazy {
        val editBt = Button()
        editBt.name = "RsButton"
        editBt.init()
        val textFormat =
            host.getApp().getScreen().getUi().getTheme().getDefaultSkin()
        editBt.setFontStyle(checkNotNull(textFormat).getFontStyle())
        editBt.getLabel().setText(Localizer.get("Horizon Level"))
        editBt.onClick.add {
            Logger.debug("Horizon page")
            Clock.getMainThread().post { host.openStep(host.getHorizonStep()) }
        }
        editBt
    }

    /**
     * Undoes onHide: removes the horizon button and navigator listeners and disables navigation
     * while this page is shown. Also queues a save of the current manifest.
     */
    override fun onShow() {
        panel.getToolbar().removeChild(horizonButton)
        val editPage = controller.getNavigator()
        editPage.onPanStateChange.remove(::onPanStateChange)
        editPage.onTransformingChange.remove(::onLandscapeTransformingChange)
        editPage.setEnabled(false)
        host.getHintView().visible = false
        controller.setEditMode(true)
        controller.selectTab("info")
        Clock.getMainThread().post { LandscapeSaveTask(host.getLandscapeId()).start() }
    }

    private fun updateButtonVisibility() {
        // Toolbar and header hide while the landscape is being transformed.
        panel.getToolbar().visible = !controller.getNavigator().isTransforming()
        panel.getHeader().visible = !controller.getNavigator().isTransforming()
    }

    override fun onComplete() {

    }

    /**
     * Listeners added here are removed in onShow, so they are active only while this page is
     * hidden. Both visibility updates run once so the UI matches the navigator state at once.
     */
    override fun onHide() {
        super.onHide()
        panel.getToolbar().addChild(horizonButton)
        host.getHintView().visible = true
        host.getHintView().getLabel().setText(
            """
        ${Localizer.get("Arrange the landscape on the screen")}
        ${Localizer.get("Zoom with your fingers")}
        """.trimIndent()
        )
        controller.setEditMode(false)
        controller.selectTab("manifest")
        val editPage = controller.getNavigator()
        editPage.setEnabled(true)
        editPage.onPanStateChange.add(::onPanStateChange)
        editPage.onTransformingChange.add(::onLandscapeTransformingChange)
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
        // The hint view hides while panning.
        host.getHintView().visible = !controller.getNavigator().isPanning()
    }
}
