package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object IconTinter {
    /** The drawable, copied so that others of it keep their colours, tinted with the colour. */
    @JvmStatic
    fun getTintedDrawable(context: Context, drawableRes: Int, colorRes: Int): Drawable {
        val drawable = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, drawableRes)).mutate())
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes))
        return drawable
    }
}
