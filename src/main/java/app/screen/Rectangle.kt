package app.screen

import core.Clock
import ui.layout.HContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import ui.layout.LayoutContainer

/**
 * The screen controller of the landscape window: its stage, theme and fonts, the panel with
 * toolbar and header, the bottom bar, the pan-and-zoom navigator and the tabs.
 */
class Rectangle(scale: Float) {
    val stage = Sprite()
    val theme = Theme(scale)
    val fontProvider = FontProvider()
    val panel = Panel()
    val bottomContainer = LayoutContainer()
    val onAfterScreenLayout = Signal<Event>()
    private val navigator = Navigator()
    var isEditMode = false
        private set
    var selectedTab: String? = null
        private set

    fun getNavigator(): Navigator = navigator

    /**
     * Places the UI on a screen of [width] x [height]: the toolbar's row at the top, the bottom
     * section by its layout.
     */
    fun layout(width: Float, height: Float) {
        HContainer.placeRow(panel.getToolbar(), 0f)
        bottomContainer.layout.apply(bottomContainer, width, height)
    }

    fun setEditMode(value: Boolean) {
        isEditMode = value
    }

    fun selectTab(id: String) {
        selectedTab = id
    }

    /**
     * Asks for a layout pass; it runs on the main thread, then onAfterScreenLayout is dispatched.
     */
    fun invalidate() {
        Clock.mainThread.post { onAfterScreenLayout.dispatch(Event()) }
    }

    class Theme(scale: Float) {
        private val defaultSkin = Skin(FontStyle("sans-serif", 16 * scale))

        fun getDefaultSkin(): Skin? = defaultSkin

        class Skin(private val fontStyle: FontStyle) {
            fun getFontStyle(): FontStyle = fontStyle
        }

        class FontStyle(val fontName: String, val size: Float)
    }

    /**
     * Gives the theme's fonts to the text it draws.
     */
    class FontProvider

    class Panel {
        private val toolbar = Container()
        private val header = Container()

        fun getToolbar(): Container = toolbar

        fun getHeader(): Container = header
    }

    /**
     * Pans and zooms the landscape from the user's gestures while enabled, and tells when panning
     * or transforming starts and ends.
     */
    class Navigator {
        val onPanStateChange = Signal<Any?>()
        val onTransformingChange = Signal<Any?>()
        private var enabled = false
        private var panning = false
        private var transforming = false

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun isPanning(): Boolean = panning

        fun isTransforming(): Boolean = transforming

        fun setPanning(value: Boolean) {
            if (!enabled || panning == value) return
            panning = value
            onPanStateChange.dispatch(null)
        }

        fun setTransforming(value: Boolean) {
            if (!enabled || transforming == value) return
            transforming = value
            onTransformingChange.dispatch(null)
        }
    }
}
