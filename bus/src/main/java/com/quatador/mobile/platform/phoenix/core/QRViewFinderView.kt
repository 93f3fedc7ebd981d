/*
 * Paints a dimmed overlay across the whole view with a rounded-square hole in the centre, then a
 * stroked rounded frame slightly outside the hole of which only the four corners stay visible.
 * onDraw works out the hole's bounds from the view's shorter edge and passes them to
 * buildCutoutPath and then to drawFinderFrame. Those two methods share one Path and one Paint, so
 * each resets them before use. The hole comes from opposite path directions under WINDING fill.
 * The frame's corners come from painting overlay-coloured lines over the middle of each side.
 */
package com.quatador.mobile.platform.phoenix.core

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Draws a dimmed overlay with a rounded cutout in the middle and a frame around it that works as the QR viewfinder.
 */
open class QRViewFinderView : View {
    /**
     * Used only to resolve the overlay and frame colours while drawing.
     */
    var mContext: Context

    companion object {
        // half the finder's size, as a fraction of the view's shorter edge
        const val sizeRatio = 0.25

        /**
         * Pixel radius used by both the cutout and the frame, so their corners follow each other.
         */
        const val cornerRadius = 35f

        // the gap between the cutout and the frame, as a fraction of the view's shorter edge
        const val marginRatio = 0.045

        /**
         * Also sets the thickness of the covering lines, so they hide the full width of the
         * frame's stroke.
         */
        const val strokeWidth = 9f
        /**
         * Fraction of the frame's height kept visible at each end of every side; it must exceed
         * the corner radius for the rounded corners to survive.
         */
        const val cornerLengthRatio = 0.15f
    }

    constructor(context: Context) : super(context) {
        mContext = context
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
        setWillNotDraw(false)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        mContext = context
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val path = Path()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL
        paint.color = ContextCompat.getColor(mContext, ViewFinderColors.overlay)

        // Despite its name, this is the shorter edge, so the square hole fits in either
        // orientation.
        val width = minOf(this.width, this.height)
        // Half the hole's side; for a 1080x1920 view, size is 270 and the hole spans 270..810 by
        // 690..1230.
        val size = (width * sizeRatio).toInt()
        val centerX = this.width / 2
        val centerY = this.height / 2
        val left = centerX - size
        val top = centerY - size
        val right = centerX + size
        val bottom = centerY + size

        // set the view's overlay color
        buildCutoutPath(path, left, top, right, bottom)
        canvas.drawPath(path, paint)
        drawFinderFrame(path, left, top, right, bottom, paint, canvas)
    }

    fun buildCutoutPath(path: Path, left: Int, top: Int, right: Int, bottom: Int) {
        path.reset()
        path.fillType = Path.FillType.WINDING
        // The full-view rectangle goes clockwise.
        path.addRect(/* left = */ 0f, /* top = */ 0f, /* right = */ width.toFloat(), /* bottom = */ height.toFloat(), /* dir = */ Path.Direction.CW)
        // Counter-clockwise against the clockwise rectangle, so under WINDING the winding numbers
        // cancel inside the hole and it stays unfilled; with the same direction the hole would be
        // painted over.
        path.addRoundRect(
            /* left = */ left.toFloat(),
            /* top = */ top.toFloat(),
            /* right = */ right.toFloat(),
            /* bottom = */ bottom.toFloat(),
            /* rx = */ cornerRadius,
            /* ry = */ cornerRadius,
            /* dir = */ Path.Direction.CCW
        )
    }

    fun drawFinderFrame(path: Path, left: Int, top: Int, right: Int, bottom: Int, paint: Paint, canvas: Canvas) {
        path.reset()
        // Clears the fill settings from onDraw, so the style and colour have to be set again.
        paint.reset()
        paint.style = Paint.Style.STROKE
        paint.color = ContextCompat.getColor(mContext, ViewFinderColors.frame)
        paint.strokeWidth = strokeWidth

        // Gap between cutout and frame; for a 1080-wide view it is 48 px, moving the frame to
        // 222..858 by 642..1278.
        val widthCorner = (minOf(this.width, this.height) * marginRatio).toInt()

        path.fillType = Path.FillType.WINDING

        val tempLeft = left - widthCorner
        val tempTop = top - widthCorner
        val tempRight = right + widthCorner
        val tempBottom = bottom + widthCorner

        // For a 636 px frame this is 95.4 px kept at each end of every side.
        val cornerLength = (tempBottom - tempTop) * cornerLengthRatio

        path.addRoundRect(
            tempLeft.toFloat(),
            tempTop.toFloat(),
            tempRight.toFloat(),
            tempBottom.toFloat(),
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
        canvas.drawPath(path, paint)
        path.reset()

        // paint over the middle of each side so that only the corners of the frame stay visible
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        // With SRC the overlay colour replaces the frame pixels instead of blending with them.
        paint.color = ContextCompat.getColor(mContext, ViewFinderColors.overlay)

        // Each line runs between the two kept corner lengths on the same coordinate as the frame's
        // side, covering only the straight middle.
        canvas.drawLine(
            tempLeft.toFloat(),
            tempTop + cornerLength,
            tempLeft.toFloat(),
            tempBottom - cornerLength,
            paint
        )
        canvas.drawLine(
            tempRight.toFloat(),
            tempTop + cornerLength,
            tempRight.toFloat(),
            tempBottom - cornerLength,
            paint
        )
        canvas.drawLine(tempLeft + cornerLength, tempTop.toFloat(), tempRight - cornerLength, tempTop.toFloat(), paint)
        canvas.drawLine(tempLeft + cornerLength, tempBottom.toFloat(), tempRight - cornerLength, tempBottom.toFloat(), paint)
    }
}
