/*
 * Draws a solid triangle pointing down. Its base runs along the full top edge and its tip sits at
 * the bottom centre. The fill color comes from the library default, then the optional background
 * XML attribute, then setColor.
 */
package com.yahoo.mobile.client.android.libs.mango

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/**
 * A view which draws a filled, downward-pointing triangular arrow.
 */
class MangoArrowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    @ColorInt
    private var color: Int = ContextCompat.getColor(context, R.color.mango_arrow_color)

    private val paint = Paint()

    private var path = Path()

    init {
        attrs.also {
            // The default from the resource stays in place unless the attribute is actually set.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MangoArrowView, 0, 0)

            if (typedArray.hasValue(R.styleable.MangoArrowView_background)) {
                this.color = typedArray.getColor(R.styleable.MangoArrowView_background, this.color)
            }
            // TypedArray must be recycled after reading.
            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width
        val height = height
        paint.style = Paint.Style.FILL
        paint.color = color
        path.fillType = Path.FillType.EVEN_ODD
        // The path is reused across draws, so it is reset first; after reset its current point is
        // the top-left origin.
        path.reset()
        path.lineTo(width.toFloat(), 0f)
        // For example, a 40 by 20 view gives vertices (0,0), (40,0) and (20,20).
        path.lineTo(width / 2f, height.toFloat())
        path.lineTo(0f, 0f)
        path.close()
        canvas.drawPath(path, paint)
    }

    fun setColor(@ColorInt color: Int) {
        this.color = color
        // This triggers onDraw again so the new color shows.
        invalidate()
    }
}
