/*
 * Builds cat armatures and tints them with the current body and stripe colours. randomizeColor and
 * applyPalette only store the colours; createArmature applies them, so they affect armatures
 * created after the call. The "Profile" armature tints a fixed list of slots, while "SitUp" and
 * "SitDown" tint one body slot and one stripe slot. A stripe colour of -1 hides the stripe.
 */
package town.cat

import armatures.Armature
import armatures.ArmatureFactory
import creatures.CreatureBody
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import util.RandomUtils

class CatBody(
    cat: Cat,
    armatureFactory: ArmatureFactory,
) : CreatureBody(
    cat,
    armatureFactory,
) {
    /**
     * Both colours start at 0, so before a palette is chosen parts are tinted 0 and stripes stay
     * visible.
     */
    private var bodyColor = 0
    private var stripeColor = 0

    override fun createArmature(name: String): Armature {
        val armature = armatureFactory.create(name)

        val root = armature.root
        // Mirrors every armature horizontally before any tint is applied.
        root.scaleX *= -1

        when (name) {
            "Profile" -> tintBodyParts(armature)
            "SitUp", "SitDown" -> tintStripedPart(armature)
        }

        return armature
    }

    fun randomizeColor() {
        val colors = RandomUtils.pick(loadPalette())
        bodyColor = colors.fillColor
        stripeColor = colors.stripeColor
    }

    fun applyPalette(index: Int) {
        // The index must be one of the five palette entries, 0 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        val colors = loadPalette()[index]
        bodyColor = colors.fillColor
        stripeColor = colors.stripeColor
    }

    private fun tintBodyParts(armature: Armature) {
        tintPart(armature, "Head")
        tintPart(armature, "Body")
        tintPart(armature, "Tail")
        tintPart(armature, "L11")
        tintPart(armature, "L12")
        tintPart(armature, "L13")
        tintPart(armature, "L14")
        tintPart(armature, "L21")
        tintPart(armature, "L22")
        tintPart(armature, "L23")
        tintPart(armature, "L24")
        tintPart(armature, "L31")
        tintPart(armature, "L32")
        tintPart(armature, "L33")
        tintPart(armature, "L41")
        tintPart(armature, "L42")
        tintPart(armature, "L43")
    }

    private fun tintPart(armature: Armature, name: String) {
        val display = armature.getSlot(name).displayObject as DisplayObject
        var part = display
        // A container slot tints its "body" child instead of itself when that child exists, and
        // shows or hides its "stripe" child by stripeColor.
        if (display is Container) {
            display.getChildByNameOrNull("body")?.let { part = it }
            display.getChildByNameOrNull("stripe")?.let { stripe ->
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible)
                    stripe.color = stripeColor
            }
        }
        part.color = bodyColor
    }

    private fun tintStripedPart(armature: Armature) {
        val part = armature.getSlot("body").displayObject as DisplayObject
        val stripeSlot = armature.getSlot("stripe")
        val stripe = stripeSlot.displayObject as DisplayObject

        part.color = bodyColor

        stripeSlot.isVisible = stripeColor != -1
        if (stripeSlot.isVisible)
            stripe.color = stripeColor
    }

    companion object {
        /**
         * Each index takes the counter and then increments it, in declaration order, giving 0
         * through 4 to match the five palette entries; only indices 1 and 4 are public.
         */
        private var nextPaletteIndex = 0
        private val PALETTE_INDEX_0 = nextPaletteIndex++
        val PALETTE_INDEX_1 = nextPaletteIndex++
        private val PALETTE_INDEX_2 = nextPaletteIndex++
        private val PALETTE_INDEX_3 = nextPaletteIndex++
        val PALETTE_INDEX_4 = nextPaletteIndex++

        private val palette = lazy {
            arrayOf(
                ColorPair(0xd59a56, 0xc9772d),
                ColorPair(0x8a8a8a, 0x707070),
                ColorPair(0xdddddd, 0xaaaaaa),
                ColorPair(0xeeeeee),
                ColorPair(0x303030),
            )
        }

        private fun loadPalette(): Array<ColorPair> {
            return palette.value
        }
    }
}
