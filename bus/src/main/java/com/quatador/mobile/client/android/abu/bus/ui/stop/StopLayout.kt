/*
 * Overlaps its children: every child except the bus id view fills the whole area, and the bus id
 * view is placed just left of the stop name view. The bus id view is measured but does not count
 * toward the row's height, so it can reach below the vertical middle without making the row
 * taller.
 */
package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.quatador.mobile.client.android.abu.bus.ui.view.BusIdView

import res.ResourceIds

/**
 * Places the bus id view to the left of the stop name view; all other children fill the layout.
 */
class StopLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = 0
        var childState = 0
        val size = childCount
        for (i in 0 until size) {
            val child = getChildAt(i)
            // Each child gets the parent's specs with no space already used, because the children
            // overlap instead of stacking.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            childState = View.combineMeasuredStates(childState, child.measuredState)
            // The row's height is the tallest child other than the bus id view.
            if (child.id != ResourceIds.bus_ids) {
                maxHeight = maxOf(maxHeight, child.measuredHeight)
            }
        }
        setMeasuredDimension(View.resolveSizeAndState(width, widthMeasureSpec, childState),
                View.resolveSizeAndState(maxHeight, heightMeasureSpec, childState shl View.MEASURED_HEIGHT_STATE_SHIFT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutWidth = right - left
        val layoutHeight = bottom - top
        // A view with this id must exist whenever a visible bus id child is laid out, because its
        // left edge sets that child's position.
        val stopNameView = findViewById<View>(ResourceIds.bus_stop_name_layout)
        val size = childCount
        for (i in 0 until size) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                if (child.id != ResourceIds.bus_ids) {
                    child.layout(0, 0, layoutWidth, layoutHeight)
                } else {
                    // The bus id view's right edge is the stop name's left edge minus its end
                    // margin; for example, left 120, width 50 and margin 8 place it from 62 to
                    // 112.
                    var offset = stopNameView.left - child.measuredWidth
                    var height = layoutHeight / 2
                    (child.layoutParams as? LayoutParams)?.let { lp ->
                        offset -= lp.marginEnd
                    }
                    if (child is BusIdView) {
                        if (child.childCount > 0) {
                            // The bottom edge sits below the vertical middle by the height of the
                            // BusIdView's last child; for example, height 100, last child 20 and
                            // own height 40 place it from 30 to 70.
                            height += child.getChildAt(child.childCount - 1).measuredHeight
                        }
                    }
                    child.layout(offset, height - child.measuredHeight, offset + child.measuredWidth, height)
                }
            }
        }
    }
}
