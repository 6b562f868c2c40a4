/*
 * Holds a fill colour and a stripe colour, where -1 means no stripe.
 */
package town.cat

class ColorPair(
    val fillColor: Int,
    val stripeColor: Int = -1,
)
