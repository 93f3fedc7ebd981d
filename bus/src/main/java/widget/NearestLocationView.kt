/*
 * Draws everything in onDraw with one shared Paint, switching that paint from stroke to fill
 * between the ring and the dot.
 */
package widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import theme.ThemeColors

/** Marks the stop nearest to the user: a ring in the theme's accent colour around a dot. */
class NearestLocationView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ThemeColors(context).accentColor() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius fits the smaller side, so a 40×60 view draws inside a 20 px circle centred in
        // it.
        val radius = minOf(width, height) / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 4
        // A stroke is centred on its path, so taking off the width keeps the ring inside the view:
        // radius 20 gives stroke 5 and path radius 15.
        canvas.drawCircle(width / 2f, height / 2f, radius - paint.strokeWidth, paint)
        // The paint is shared, so its style is set again on every draw.
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width / 2f, height / 2f, radius / 3, paint)
    }
}
