/*
 * Lets a vertical list decide, on each move, whether its grandparent may intercept the touch, so
 * list scrolling and dragging of the enclosing pane share one gesture. On down it blocks
 * interception. On each move it compares the direct parent's position with the grandparent's
 * bounds and with the list's scroll limits, and it unblocks interception when the pane should move
 * instead of the list.
 */
package com.quatador.mobile.client.android.abu.bus.ui.placepicker

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlacePickerRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var lastTouchY = 0f

    private fun setParentDisallowIntercept(disallow: Boolean) {
        // Assumes the view sits at least two levels deep; the request also passes up to every
        // ancestor above the grandparent.
        parent.parent.requestDisallowInterceptTouchEvent(disallow)
    }

    private fun canScrollDown() =
            canScrollVertically(1)

    private fun canScrollUp() =
            canScrollVertically(-1)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.y
            setParentDisallowIntercept(true)
        } else if (ev.action == MotionEvent.ACTION_MOVE) {
            val parent = parent as View
            // lastTouchY is updated on every event, so this compares against the previous event
            // rather than the down position.
            val isSwipeDown = lastTouchY < ev.y

            when {
                // When the parent extends below the grandparent and the list is at its end,
                // further moves go to the grandparent.
                parent.bottom > (parent.parent as View).height && !canScrollDown() -> {
                    setParentDisallowIntercept(false)
                }

                parent.top <= 0 -> {
                    // With the parent at or above the top, a downward swipe still scrolls the list
                    // while items remain above; otherwise the move goes to the grandparent.
                    if (isSwipeDown && canScrollUp()) {
                        setParentDisallowIntercept(true)
                    } else {
                        setParentDisallowIntercept(false)
                    }
                }

                else -> {
                    setParentDisallowIntercept(false)
                }
            }
        }

        lastTouchY = ev.y
        return super.dispatchTouchEvent(ev)
    }
}
