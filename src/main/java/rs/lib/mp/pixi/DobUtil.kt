/*
 * Navigates and measures display trees. findChildByPath walks names level by level. The width and
 * height come from recursive bounds: a Sprite or TextureSprite measures its quad corners, with a
 * TextureSprite falling back to its region frame, and a Container takes the union of its children.
 * Each box is then mapped through the object's own x, y, scale and rotation into its parent's
 * space. Objects with nothing to measure give null, reported as 0.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object DobUtil {
    /** Follows child names separated by "/", e.g. "house/door". */
    @JvmStatic
    fun findChildByPath(container: Container, path: String): DisplayObject? {
        var current: DisplayObject = container
        // Each segment must name a child of the previous object; a non-Container or a missing name
        // ends the walk with null.
        for (name in path.split("/")) {
            current = (current as? Container)?.getChildByNameOrNull(name) ?: return null
        }
        return current
    }

    /** The height of the object's bounds in its parent's coordinates; 0 when it has no content. */
    @JvmStatic
    fun getHeight(dob: DisplayObject): Float = getBounds(dob)?.height ?: 0f

    /** The width of the object's bounds in its parent's coordinates; 0 when it has no content. */
    @JvmStatic
    fun getWidth(dob: DisplayObject): Float = getBounds(dob)?.width ?: 0f

    private fun getBounds(dob: DisplayObject): Rectangle? {
        val content: Rectangle? = when (dob) {
            is Sprite -> dob.vertices?.let { quadBounds(it) }
            is TextureSprite -> dob.vertices?.let { quadBounds(it) }
                ?: dob.region?.let { Rectangle(0f, 0f, it.frame.width, it.frame.height) }
            is Container -> dob.children.mapNotNull { getBounds(it) }.reduceOrNull { a, b ->
                val right = maxOf(a.x + a.width, b.x + b.width)
                val bottom = maxOf(a.y + a.height, b.y + b.height)
                // Union of two boxes, e.g. (0,0,10,10) and (5,-2,10,4) give right 15 and bottom
                // 10, so the result is (0,-2,15,12).
                Rectangle(minOf(a.x, b.x), minOf(a.y, b.y)).also { it.width = right - it.x; it.height = bottom - it.y }
            }
            else -> null
        }
        content ?: return null
        val c = cos(dob.rotation)
        val s = sin(dob.rotation)
        // This is the same local matrix as getWorldTransform builds with no parent, so the box
        // lands in the parent's coordinates.
        val m = floatArrayOf(c * dob.scaleX, -s * dob.scaleY, dob.x, s * dob.scaleX, c * dob.scaleY, dob.y)
        return DisplayObject.mapRect(m, content, Rectangle())
    }

    private fun quadBounds(v: FloatArray): Rectangle {
        // vertices hold x,y pairs for four corners, and only the first eight entries are read.
        val xs = floatArrayOf(v[0], v[2], v[4], v[6])
        val ys = floatArrayOf(v[1], v[3], v[5], v[7])
        return Rectangle(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min())
    }
}
