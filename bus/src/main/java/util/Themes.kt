/*
 * Makes a status bar strip's background as a solid colour drawable, using the caller's colour or
 * else the app's dark primary colour resource.
 */
package util

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.R

object Themes {
    /** The background of a screen's status bar strip: the theme's dark primary colour, or [color] when given. */
    fun createBackground(context: Context, color: Int?): Drawable =
        ColorDrawable(color ?: ContextCompat.getColor(context, R.color.primary_dark))
}
