/*
 * Hosts a bottom pane that the user drags up and down over a fixed top child, using a
 * ViewDragHelper. Touches are intercepted through the helper, and the pane's top is clamped while
 * it is dragged. On release, settleView picks one of two resting tops and starts an animation,
 * which computeScroll keeps running frame by frame. The chosen state is kept in isCollapsed, and
 * onLayout reads it so a relayout puts the pane back where it last settled. Each constructor
 * builds the same helper callback and then loads peekHeight.
 */
package com.quatador.mobile.client.android.abu.bus.ui.placepicker

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import res.DimenIds
import res.ResourceIds
import util.DensityUtil

/**
 * Lays out two children: child 0 at its measured height from the top, and child 1 as the draggable
 * pane. The pane starts peekHeight above child 0's bottom, or at its expanded top when isCollapsed. Only a
 * PlacePickerLayout can be captured.
 */
class PlaceDragLayout : FrameLayout {
    /**
     * Created in every constructor with sensitivity 1f; it drives capture, clamping and the settle
     * animation for the pane.
     */
    private val dragHelper: ViewDragHelper

    /**
     * True when the pane last settled at its expanded top (after an upward fling or a release in
     * the upper half) and false at the peek position; it starts false, so the first layout shows
     * the peek position.
     */
    private var isCollapsed: Boolean = false

    /**
     * Pixel distance between the pane's top and the bottom of child 0 when the pane rests in the
     * peek position.
     */
    private var peekHeight: Int = 0

    /**
     * Bound in onFinishInflate; because it is lateinit, reading it before inflation finishes
     * throws.
     */
    private lateinit var placePickerLayout: PlacePickerLayout

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Velocities passed to onViewReleased are in pixels per second, the unit that settleView's
        // ±1000 thresholds compare against.
        dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
            override fun tryCaptureView(child: View, pointerId: Int): Boolean =
                    child is PlacePickerLayout

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) =
                    settleView(releasedChild, yvel)

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                // Keep the pane between its expanded top and the peek position.
                return when {
                    // Any drag that reaches or passes the top edge snaps straight to the expanded
                    // top, the same value expandedTop computes.
                    top <= 0 -> DensityUtil.getTopOffset(context) - child.headerHeight
                    // Example: a child 0 bottom of 1200 and a peekHeight of 300 give a lowest top
                    // of 900, so a drag to 950 is held at 900.
                    peekHeight + top > getChildAt(0).bottom -> getChildAt(0).bottom - peekHeight
                    else -> top
                }
            }

            override fun getViewVerticalDragRange(child: View): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                // A nonzero range lets the helper treat a vertical move as a drag; for a top at
                // 900 in a 1600-pixel-tall layout, the range is 700 plus the expanded top.
                return this@PlaceDragLayout.height -
                        child.top +
                        (DensityUtil.getTopOffset(context) - child.headerHeight)
            }
        })
        // Runs after dragHelper is assigned; peekHeight stays 0 until this line.
        initPeekHeight()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Must match the three-argument constructor's callback so the pane behaves the same
        // however the view is created.
        dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
            override fun tryCaptureView(child: View, pointerId: Int): Boolean =
                    child is PlacePickerLayout

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) =
                    settleView(releasedChild, yvel)

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                // Keep the pane between its expanded top and the peek position.
                return when {
                    top <= 0 -> DensityUtil.getTopOffset(context) - child.headerHeight
                    peekHeight + top > getChildAt(0).bottom -> getChildAt(0).bottom - peekHeight
                    else -> top
                }
            }

            override fun getViewVerticalDragRange(child: View): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                return this@PlaceDragLayout.height -
                        child.top +
                        (DensityUtil.getTopOffset(context) - child.headerHeight)
            }
        })
        initPeekHeight()
    }

    constructor(context: Context) : super(context) {
        dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
            override fun tryCaptureView(child: View, pointerId: Int): Boolean =
                    child is PlacePickerLayout

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) =
                    settleView(releasedChild, yvel)

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                // Keep the pane between its expanded top and the peek position.
                return when {
                    top <= 0 -> DensityUtil.getTopOffset(context) - child.headerHeight
                    peekHeight + top > getChildAt(0).bottom -> getChildAt(0).bottom - peekHeight
                    else -> top
                }
            }

            override fun getViewVerticalDragRange(child: View): Int {
                if (child !is PlacePickerLayout) {
                    return 0
                }

                return this@PlaceDragLayout.height -
                        child.top +
                        (DensityUtil.getTopOffset(context) - child.headerHeight)
            }
        })
        initPeekHeight()
    }

    private fun initPeekHeight() {
        peekHeight = DensityUtil.dimenToPx(DimenIds.place_picker_peek_height, context)
    }

    /**
     * Chooses one of the two resting tops, records the choice in isCollapsed for later layouts,
     * and asks the helper to animate the captured pane there.
     */
    private fun settleView(view: View, yVelocity: Float) {
        val expandedTop = expandedTop(view)

        // A fast fling decides the direction; otherwise the nearer half wins.
        val top = when {
            // An upward fling faster than 1000 pixels per second expands the pane from any
            // position.
            yVelocity < -1000 -> {
                isCollapsed = true
                expandedTop
            }

            yVelocity > 1000 -> {
                isCollapsed = false
                getChildAt(0).bottom - peekHeight
            }

            // Without a fast fling, the midpoint of child 0 decides: with child 0's bottom at
            // 1200, a release at top 500 expands, and one at 700 returns to the peek position at
            // 1200 minus peekHeight.
            view.top < getChildAt(0).bottom / 2 -> {
                isCollapsed = true
                expandedTop
            }

            else -> {
                isCollapsed = false
                getChildAt(0).bottom - peekHeight
            }
        }

        // settleCapturedViewAt returns true while movement remains; the invalidate leads to
        // computeScroll, which carries the animation on.
        if (dragHelper.settleCapturedViewAt(0, top)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        // Each frame advances the settle, and posting another invalidate while this returns true
        // keeps the loop going until the pane rests.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        placePickerLayout = findViewById(ResourceIds.place_picker_layout)
    }

    /**
     * The helper starts intercepting once a drag on the pane passes touch slop; a child can block
     * this with requestDisallowInterceptTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
            dragHelper.shouldInterceptTouchEvent(ev)

    /** Where the pane's top sits when it is expanded. */
    private fun expandedTop(view: View) = if (view is PlacePickerLayout) {
        DensityUtil.getTopOffset(context) - view.headerHeight
    } else {
        0
    }

    /**
     * Needs at least two children; child 0 is placed at the top, across the full width, at its
     * measured height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val draggerChildView = getChildAt(0)
        val paneChildView = getChildAt(1)

        val draggerChildHeight = draggerChildView.measuredHeight
        draggerChildView.layout(0, 0, width, draggerChildHeight)

        // The pane is as tall as this layout and is placed at the top chosen by the last settle,
        // so a relayout after a settle keeps it there.
        val t = if (!isCollapsed) draggerChildHeight - peekHeight else expandedTop(paneChildView)
        paneChildView.layout(0, t, width, height + t)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        try {
            dragHelper.processTouchEvent(ev)
        } catch (e: Exception) {
            // Errors from the drag helper are ignored.
        }
        // Returning true claims the whole gesture, so the helper keeps receiving the moves and the
        // release that follow an intercept.
        return true
    }
}
