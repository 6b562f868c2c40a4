package i7

import rs.lib.mp.pixi.DisplayObject
import z5.LayoutContainer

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
}
