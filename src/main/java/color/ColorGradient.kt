package color

import gradient.GradientStop

/**
 * A colour ramp: stops in ascending position order.
 */
open class ColorGradient(val stops: Array<GradientStop>)
