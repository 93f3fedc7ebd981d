/*
 * Shows the follower count of the bound Breadcrumbs in one TextView inflated from
 * follow_count_view. Its text appearance comes from the textAppearance attribute, or
 * FollowCountTextAppearance when that attribute is missing. Negative counts clear the text.
 */
package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import h8.R
import i8.Breadcrumbs
import n8.NumberFormatter

class FollowCountView : FollowBaseView {
    private lateinit var countView: TextView
    private val textAppearance: Int

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // The children are inflated first. textAppearance is applied once it has been read.
        inflate(context, R.layout.follow_count_view, this)
        // Reading through the theme with defStyleAttr and defStyleRes lets theme and style
        // defaults supply textAppearance.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.FollowCountView, defStyleAttr, defStyleRes)
        textAppearance = array.getResourceId(R.styleable.FollowCountView_textAppearance, R.style.FollowCountTextAppearance)
        array.recycle()
        countView = findViewById(R.id.follow_count)
        TextViewCompat.setTextAppearance(countView, textAppearance)
    }

    override fun onModelUpdated(model: Breadcrumbs?) {
        // A null model leaves the previous text in place.
        model?.apply { setCount(this.count) }
    }

    /**
     * @return returns the [TextView] inside this view
     */
    fun getTextView(): TextView {
        // countView is set in the constructor, right after the children are inflated.
        return countView
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        countView = findViewById(R.id.follow_count)
        // After XML inflation the TextView is found again and the stored appearance is reapplied.
        TextViewCompat.setTextAppearance(countView, textAppearance)
    }

    fun setCount(count: Int) {
        // A negative count, such as -1, shows empty text instead of a number.
        if (count < 0) {
            countView.text = ""
            return
        }

        val context = context
        // The count is formatted by NumberFormatter and then placed into the follow_count_format
        // string.
        val amount = NumberFormatter.format(context, count)
        countView.text = context.getString(R.string.follow_count_format, amount)
    }
}
