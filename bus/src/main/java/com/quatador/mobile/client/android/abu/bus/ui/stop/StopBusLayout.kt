/*
 * Draws a dot in the middle of the view to show a stop's bus status: the theme's primary color for
 * WithBus and grey otherwise. setStatus stores the status that onDraw reads. For NearestLocation
 * it also adds a full-size NearestLocationView child on top of the dot, and the other two statuses
 * remove that child.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import theme.ThemeColors

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import res.ColorIds

import widget.NearestLocationView

import units.UnitsUtils

class StopBusLayout : FrameLayout {
    enum class BusStatus {
        WithBus, NearestLocation, WithoutBus
    }

    private var status = BusStatus.WithoutBus
    private val dotRadius = UnitsUtils.dpToPx(7)
    private val paint = Paint()

    @ColorInt
    private val busColor: Int
    @ColorInt
    private val noBusColor = ContextCompat.getColor(context, ColorIds.text_middle_grey)

    constructor(context: Context) : super(context) {
        busColor = ThemeColors(getContext()).primaryColor()
        // FrameLayout skips onDraw by default, and this flag turns it on so the dot gets drawn;
        // every constructor sets it.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        busColor = ThemeColors(getContext()).primaryColor()
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        busColor = ThemeColors(getContext()).primaryColor()
        setWillNotDraw(false)
    }

    fun setStatus(status: BusStatus) {
        this.status = status
        when (status) {
            BusStatus.NearestLocation -> {
                // The child is added only when there are no children, so repeated NearestLocation
                // calls do not stack views.
                if (childCount == 0) {
                    NearestLocationView(context).let {
                        it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        addView(it)
                    }
                }
            }
            BusStatus.WithoutBus, BusStatus.WithBus -> {
                removeAllViews()
                // Schedules a redraw on the next animation frame so the dot's color follows the
                // new status.
                ViewCompat.postInvalidateOnAnimation(this)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = if (status == BusStatus.WithBus) {
            busColor
        } else {
            noBusColor
        }
        canvas.drawCircle(
                (canvas.width shr 1).toFloat(),
                (canvas.height shr 1).toFloat(),
                dotRadius,
                paint)
    }
}
