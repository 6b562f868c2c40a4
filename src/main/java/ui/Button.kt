package ui

import app.screen.Rectangle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite

/**
 * A skinned text button of the engine UI: the skin is chosen by name, the label child holds the
 * text, and onAction is dispatched when the button is pressed. Its face is a plain solid quad the
 * size of the button.
 */
class Button : Container() {
    val onAction = Signal<Event>()
    private val face = Sprite()
    private val label = Label()
    private var fontStyle: Rectangle.Theme.FontStyle? = null
    private var minWidth = 0f
    private var maxWidth = Float.MAX_VALUE
    var width = 0f
        private set
    var height = 0f
        private set

    fun init() {
        face.vertices = FloatArray(8)
        face.color = 0x3F6FD8
        addChild(face)
        addChild(label)
    }

    fun getLabel(): Label = label

    fun setFontStyle(style: Rectangle.Theme.FontStyle) {
        fontStyle = style
    }

    fun setMinWidth(width: Float) {
        minWidth = width
    }

    fun setMaxWidth(width: Float) {
        maxWidth = width
    }

    /**
     * Sizes the button to its text, within its min and max width.
     */
    fun validate() {
        val size = fontStyle?.size ?: 16f
        width = (label.getText().length * size * 0.6f).coerceIn(minWidth, maxOf(minWidth, maxWidth))
        height = size * 2
        face.vertices = floatArrayOf(0f, 0f, width, 0f, width, height, 0f, height)
    }

    class Label : DisplayObject() {
        private var text = ""

        fun getText(): String = text

        fun setText(text: String) {
            this.text = text
        }
    }
}
