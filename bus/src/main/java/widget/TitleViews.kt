/*
 * Builds a new TextView on each call and reads the theme colour from the given context.
 */
package widget

import android.content.Context
import android.view.View
import android.widget.TextView
import theme.ThemeColors

/** A dialog's title bar: the title on the screens' primary colour. */
object TitleViews {
    fun create(context: Context, title: String): View = TextView(context).apply {
        text = title
        textSize = 20f
        // These values are raw pixels, not dp.
        setPadding(48, 32, 48, 32)
        setTextColor(android.graphics.Color.WHITE)
        setBackgroundColor(ThemeColors(context).primaryColor())
    }
}
