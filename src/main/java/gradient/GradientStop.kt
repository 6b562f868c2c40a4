package gradient

/**
 * A colour (0xRRGGBB) at a position of a ColorGradient.
 */
class GradientStop(val position: Float, val color: Int)
