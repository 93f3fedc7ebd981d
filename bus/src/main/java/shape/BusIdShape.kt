/*
 * The badge drawable is built once through Builder: build expands the four corner radii into the
 * eight-value array that Path.addRoundRect takes, and passes it to the private constructor with
 * the bounds, shape, colour and shadow flag. The path and paint are fixed at construction, so draw
 * only replays them. Alpha and the colour filter are the only things that can change later.
 */
package shape

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Background of a bus id badge: a rectangle with its own radius at each corner, filled with one
 * colour. [ShapeType.Arrow] adds a point on the right edge, at mid height.
 */
class BusIdShape private constructor(
    private val bounds: RectF,
    private val shapeType: ShapeType?,
    radii: FloatArray,
    fillColor: Int,
    shadow: Boolean
) : Drawable() {

    enum class ShapeType(val value: Int) {
        Rounded(0), Arrow(1);

        companion object {
            /**
             * Returns null for a value with no entry, such as 2; a null shape draws the plain
             * rounded rectangle.
             */
            fun fromValue(value: Int): ShapeType? = values().firstOrNull { it.value == value }
        }
    }

    enum class FillType { COLOR }

    /**
     * Anti-aliased fill. With shadow on, a shadow with blur radius 4 is drawn 2 pixels below the
     * shape.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        if (shadow) setShadowLayer(4f, 0f, 2f, 0x40000000)
    }

    private val path = Path().apply {
        addRoundRect(bounds, radii, Path.Direction.CW)
        // The point is a second closed contour added to the rounded rectangle. Its base lies half
        // the height inside the right edge and its tip half the height outside it, so it reaches
        // past bounds: a 20-high rect with right edge 100 gets a base at x 90 and a tip at (110,
        // centre y).
        if (shapeType == ShapeType.Arrow) {
            val half = bounds.height() / 2
            moveTo(bounds.right - half, bounds.top)
            lineTo(bounds.right + half, bounds.centerY())
            lineTo(bounds.right - half, bounds.bottom)
            close()
        }
    }

    /**
     * The whole badge is drawn in one call with the prepared path and paint.
     */
    override fun draw(canvas: Canvas) = canvas.drawPath(path, paint)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reports translucent, whatever the fill colour or alpha.
     */
    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Each setter returns the builder, so calls can be chained; a corner that is never set keeps
     * radius 0, a square corner.
     */
    class Builder {
        private var rect = RectF()
        private var shapeType: ShapeType? = null
        private var fillType = FillType.COLOR
        private var topLeft = DEFAULT_CORNER_RADIUS_TOP_LEFT
        private var topRight = DEFAULT_CORNER_RADIUS_TOP_RIGHT
        private var bottomLeft = DEFAULT_CORNER_RADIUS_BOTTOM_LEFT
        private var bottomRight = DEFAULT_CORNER_RADIUS_BOTTOM_RIGHT
        private var fillColor = 0
        private var shadow = false

        fun rect(rect: RectF) = apply { this.rect = rect }
        fun shapeType(shapeType: ShapeType?) = apply { this.shapeType = shapeType }
        fun fillType(fillType: FillType) = apply { this.fillType = fillType }
        fun topLeft(radius: Float) = apply { topLeft = radius }
        fun topRight(radius: Float) = apply { topRight = radius }
        fun bottomLeft(radius: Float) = apply { bottomLeft = radius }
        fun bottomRight(radius: Float) = apply { bottomRight = radius }
        fun fillColor(color: Int) = apply { fillColor = color }
        fun shadow(shadow: Boolean) = apply { this.shadow = shadow }

        /**
         * Every call builds a new drawable with its own path and paint from the current builder
         * values.
         */
        fun build(): BusIdShape = BusIdShape(
            rect, shapeType,
            floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft),
            fillColor, shadow
        )

        companion object {
            const val DEFAULT_CORNER_RADIUS_TOP_LEFT = 0f
            const val DEFAULT_CORNER_RADIUS_TOP_RIGHT = 0f
            const val DEFAULT_CORNER_RADIUS_BOTTOM_LEFT = 0f
            const val DEFAULT_CORNER_RADIUS_BOTTOM_RIGHT = 0f
        }
    }
}
