/*
 * Wraps an AdapterViewFlipper in a relative layout and cycles through adapter items with a
 * vertical slide. Each constructor inflates the layout and finds the flipper. Every layout pass
 * resizes the slide animations to the flipper's current height. Callers supply the adapter and
 * start or stop the cycling.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import adapter.NewsAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterViewFlipper
import android.widget.RelativeLayout
import res.LayoutIds
import res.ResourceIds

class BreakingNewsView : RelativeLayout {
    /**
     * All three constructors call initViews, so the lateinit flipper is set before any other
     * method can use it.
     */
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews()
    }

    private lateinit var viewFlipper: AdapterViewFlipper
    private var viewFlipperHeight = 0f

    private fun initViews() {
        viewFlipper = View.inflate(context, LayoutIds.view_breaking_news, this).findViewById<AdapterViewFlipper>(ResourceIds.view_flipper)
    }

    fun startFlipping() {
        viewFlipper.startFlipping()
    }

    fun stopFlipping() {
        viewFlipper.stopFlipping()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // The animators are rebuilt on every layout pass so the slide distance follows the current
        // height. For example, at a height of 120 the incoming item moves from 120 to 0 and the
        // outgoing one from 0 to -120.
        viewFlipperHeight = viewFlipper.measuredHeight.toFloat()

        // Items slide in from below and out upwards by the flipper's measured height
        viewFlipper.inAnimation = ObjectAnimator.ofFloat(null, "translationY", viewFlipperHeight, 0f)
        viewFlipper.outAnimation = ObjectAnimator.ofFloat(null, "translationY", 0f, -viewFlipperHeight)
    }

    fun setAdapter(adapter: NewsAdapter) {
        viewFlipper.setAdapter(adapter)
    }
}
