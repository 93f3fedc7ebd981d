/*
 * A FrameLayout that inflates a layout holding two TextViews and switches from the first text to
 * the second. setFirstText restores the start state. showSecondText jumps to the end state, and
 * animateReveal crossfades the two texts while both spin about their vertical axis. It then calls
 * an optional callback.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import res.LayoutIds
import res.ResourceIds

class BusTreeExperienceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val firstText: TextView
    private val secondText: TextView

    init {
        LayoutInflater.from(context).inflate(LayoutIds.busTreeExperience, this)
        firstText = findViewById(ResourceIds.experienceFirstText)
        secondText = findViewById(ResourceIds.experienceSecondText)
    }

    // Animation Section
    fun showSecondText() {
        firstText.visibility = INVISIBLE
        secondText.visibility = VISIBLE
        secondText.alpha = 1f
    }

    fun animateReveal(duration: Long, onEnd: (() -> Unit)?) {
        // Re-applying the current text resets visibility and alpha, so a repeated reveal starts
        // from a fully shown first text.
        setFirstText(firstText.text?.toString().orEmpty())
        firstText.visibility = VISIBLE
        secondText.visibility = VISIBLE

        // Set the pivot point to the center of the TextView
        firstText.pivotX = firstText.width / 2f
        firstText.pivotY = firstText.height / 2f
        secondText.pivotX = secondText.width / 2f
        secondText.pivotY = secondText.height / 2f

        val animatorSet =
            AnimatorSet().apply {
                interpolator = AccelerateInterpolator()
                this.duration = duration

                // Rotate by 3 full rotations (360 degrees each)
                val firstTextAnimator =
                    ObjectAnimator.ofPropertyValuesHolder(
                        firstText,
                        PropertyValuesHolder.ofFloat(ALPHA, 1f, 0f),
                        PropertyValuesHolder.ofFloat(ROTATION_Y, 0f, 1080f)
                    )

                // This animator mirrors the first one. The AccelerateInterpolator set on the set
                // applies to both, so halfway through, the fraction is 0.25: firstText alpha is
                // 0.75 and secondText alpha is 0.25.
                val secondTextAnimator =
                    ObjectAnimator.ofPropertyValuesHolder(
                        secondText,
                        PropertyValuesHolder.ofFloat(ALPHA, 0f, 1f),
                        PropertyValuesHolder.ofFloat(ROTATION_Y, 0f, 1080f)
                    )

                playTogether(firstTextAnimator, secondTextAnimator)

                // Android also calls onAnimationEnd after a cancel, so onEnd runs on cancel as
                // well.
                addListener(AnimatorEndListener(onEnd))
            }

        animatorSet.start()
    }

    class AnimatorEndListener(private val onEnd: (() -> Unit)?) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            /* No-op */
        }

        override fun onAnimationEnd(animation: Animator) {
            onEnd?.invoke()
        }

        override fun onAnimationCancel(animation: Animator) {
            /* No-op */
        }

        override fun onAnimationRepeat(animation: Animator) {
            /* No-op */
        }
    }

    // Setters Section
    fun setFirstTextSize(
        unit: Int,
        size: Float
    ) {
        firstText.setTextSize(unit, size)
    }

    /**
     * Restores the start state; secondText's alpha is left as is because only its visibility
     * changes.
     */
    fun setFirstText(text: String) {
        firstText.visibility = VISIBLE
        secondText.visibility = INVISIBLE
        firstText.alpha = 1f
        firstText.text = text
    }
}
