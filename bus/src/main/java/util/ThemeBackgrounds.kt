/*
 * Makes a bar's background as a plain colour drawable filled with the theme colours' background
 * colour.
 */
package util

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import common.ThemeColors

/** Backgrounds of the screens' bars. */
object ThemeBackgrounds {
    fun background(context: Context, colors: ThemeColors): Drawable = ColorDrawable(colors.background())
}
