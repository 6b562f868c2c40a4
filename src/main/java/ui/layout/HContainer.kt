package ui.layout

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil
import ui.Button

/**
 * Lays its items out in a row, gap pixels apart.
 */
class HContainer : LayoutContainer() {
    var gap = 0
        private set

    fun setGap(gap: Int) {
        this.gap = gap
    }

    fun addItem(item: DisplayObject, flex: Int) {
        addChild(item)
    }

    fun layoutItems() {
        placeRow(this, gap.toFloat())
    }

    companion object {
        /**
         * Sizes the buttons of [row] and puts its visible children side by side, [gap] apart.
         */
        @JvmStatic
        fun placeRow(row: Container, gap: Float) {
            var x = 0f
            for (child in row.children) {
                if (!child.isVisible) continue
                (child as? Button)?.validate()
                child.x = x
                x += DobUtil.getWidth(child) + gap
            }
        }
    }
}
