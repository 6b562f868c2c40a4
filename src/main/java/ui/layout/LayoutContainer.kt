package ui.layout

import rs.lib.mp.pixi.Container

/**
 * A container whose children are placed by its layout.
 */
open class LayoutContainer : Container() {
    var layout: OldLayout = OldLayout()
}
