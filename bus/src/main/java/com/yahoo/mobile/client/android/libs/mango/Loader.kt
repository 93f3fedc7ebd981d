/*
 * Spins the image shown by the view, one turn per second and repeating forever, using one rotation
 * animator that the view keeps for its whole life. Attaching the view or making it visible starts
 * or restarts that animator. Detaching it, or any visibility other than VISIBLE, cancels it. The
 * nested interpolator makes the speed rise and fall slightly within each turn.
 */
package com.yahoo.mobile.client.android.libs.mango

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import kotlin.math.PI
import kotlin.math.sin

open class Loader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Stays null until the first start, then is kept and reused after cancel.
     */
    private var animator: ObjectAnimator? = null
    private val interpolator: SineInterpolator = SineInterpolator()

    init {
        setLoaderDrawable()
    }

    private fun setLoaderDrawable() {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mango_loader))
    }

    @SuppressLint("Recycle")
    private fun startAnimation() {
        // The animator is built and started only on the first call. Later calls start the existing
        // animator again if it has been stopped.
        if (animator == null) {
            // With only an end value given, the animator reads the view's current rotation as its
            // start value and turns it toward 360 degrees.
            animator = ObjectAnimator.ofFloat(this, View.ROTATION, 360f).apply {
                duration = 1000
                interpolator = this@Loader.interpolator
                repeatCount = ValueAnimator.INFINITE
                // RESTART jumps back to the start value at the end of each cycle, so the spin
                // always goes the same way.
                repeatMode = ValueAnimator.RESTART
                start()
            }
        } else if (animator?.isStarted == false) {
            animator?.start()
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        // The animator is cancelled before the base detach runs, so it does not keep driving a
        // view that is off the window.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    /**
     * This is also called when an ancestor's visibility changes, so hiding a parent stops the spin
     * too.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        when (visibility) {
            // INVISIBLE and GONE both fall through to stop.
            View.VISIBLE -> startAnimation()
            else -> stopAnimation()
        }
    }

    // Linear progress with a small sine wobble, two periods per turn.
    private class SineInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            // The sine term is zero at input 0, 0.5 and 1, so those points map to themselves. At
            // input 0.125 the sine term is 1, so the output is 0.125 plus the constant.
            return (input + 0.0238732414637843 * sin(4.0 * PI * input.toDouble())).toFloat()
        }

        companion object
    }

    companion object {}
}
