/*
 * A mutable axis-aligned box given by its top-left corner and its size, used for clips and bounds.
 * set and intersect change it in place, while copy makes a separate one.
 */
package rs.lib.mp.pixi

class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    val area: Float get() = width * height

    fun set(x: Float, y: Float, width: Float, height: Float) {
        this.x = x; this.y = y; this.width = width; this.height = height
    }

    fun set(r: Rectangle) = set(r.x, r.y, r.width, r.height)

    fun copy() = Rectangle(x, y, width, height)

    fun isSameAs(other: Rectangle): Boolean =
        x == other.x && y == other.y && width == other.width && height == other.height

    /** Cuts this rectangle down to its overlap with r; no overlap leaves an empty one. */
    fun intersect(r: Rectangle) {
        // For example, (0,0,10,10) cut by (5,5,10,10) gives left 5, top 5, right 10, bottom 10, so
        // the result is (5,5,5,5).
        val left = maxOf(x, r.x)
        val top = maxOf(y, r.y)
        val right = minOf(x + width, r.x + r.width)
        val bottom = minOf(y + height, r.y + r.height)
        set(left, top, maxOf(0f, right - left), maxOf(0f, bottom - top))
    }
}
