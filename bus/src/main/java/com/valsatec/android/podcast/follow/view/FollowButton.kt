/*
 * Follow toggle that shows one of two child views, depending on whether the bound Breadcrumbs
 * state is TRUE. On a click it calls EmbraceBridge to follow or unfollow and reports the resulting
 * state to an OnClickedListener. The checked attribute chooses which layout is inflated, and
 * gravity positions both children. Model changes arrive through the onModelUpdated override, and
 * clicks run in a coroutine scoped to this view.
 */
package com.valsatec.android.podcast.follow.view

import X7.SeverityParser
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import com.valsatec.android.podcast.core.utils.view.ViewScope
import h8.R
import i8.Breadcrumbs
import i8.FollowState
import j8.BikeViewModel
import j8.FollowItem
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import m8.EmbraceBridge

class FollowButton : FollowBaseView {
    /**
     * Null until onModelUpdated supplies one; a click while it is null does nothing once the user
     * is logged in.
     */
    private var model: Breadcrumbs? = null
    private lateinit var trueView: View
    private lateinit var falseView: View
    private var clickedListener: OnClickedListener? = null

    /**
     * These defaults stay in force when there are no attrs or an attribute is missing.
     */
    private var checked = false
    private var gravity = Gravity.START

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Attributes must be read before inflating, because checked picks the layout. gravity is
        // applied to the children after inflating.
        applyAttributes(attrs)
        inflate(context, if (checked) R.layout.follow_button_checked else R.layout.follow_button, this)
        bindChildren()
        setOnClickListener { handleClick(this, it) }
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        // Views built in code pass null attrs, so they keep the unchecked layout and START
        // gravity.
        if (attrs == null) return

        val array = context.obtainStyledAttributes(attrs, R.styleable.FollowButton, 0, 0)
        checked = array.getBoolean(R.styleable.FollowButton_checked, checked)
        gravity = array.getInt(R.styleable.FollowButton_gravity, gravity)
        array.recycle()
    }

    override fun onModelUpdated(model: Breadcrumbs?) {
        this.model = model
        // Any other state, including a null model, shows falseView; INVISIBLE rather than GONE
        // keeps both children taking up layout space.
        if (model?.state == FollowState.TRUE) {
            trueView.visibility = View.VISIBLE
            falseView.visibility = View.INVISIBLE
        } else {
            trueView.visibility = View.INVISIBLE
            falseView.visibility = View.VISIBLE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // After XML inflation the two children are looked up again and gravity is reapplied; the
        // constructor has already bound them once.
        bindChildren()
    }

    private fun bindChildren() {
        trueView = findViewById(R.id.follow_true_view)
        falseView = findViewById(R.id.follow_false_view)

        (trueView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
        (falseView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
    }

    fun setClickedListener(listener: OnClickedListener) {
        this.clickedListener = listener
    }

    fun setStateChangedListener(l: OnStateChangedListener) {
    }

    companion object {
        private fun handleClick(button: FollowButton, view: View) {
            // When logged out, the click only starts sign-in, and the user must click again
            // afterwards.
            if (!SeverityParser.isLoggedIn()) {
                SeverityParser.accountProvider().signInHelper().signIn(view.context)
                return
            }

            // The model is captured at click time, so later updates do not affect this coroutine.
            val model = button.model ?: return
            // A failure in follow or unfollow is logged by this handler, and the listener is not
            // called.
            ViewScope.scopeOf(button)
                    .launch(CoroutineExceptionHandler { _, e ->
                        Log.e("FollowButton", "error from onClick for " + model, e)
                    }) {

                        val isUpdated: Boolean
                        val futureState: FollowState
                        // Example: a TRUE state whose unfollow returns false keeps futureState
                        // TRUE with isUpdated false; states other than TRUE and FALSE end the
                        // click silently.
                        when (model.state) {
                            FollowState.TRUE -> {
                                isUpdated = EmbraceBridge.unfollow(model.id, model.type)
                                futureState = if (isUpdated) FollowState.FALSE else FollowState.TRUE
                            }
                            FollowState.FALSE -> {
                                isUpdated = EmbraceBridge.follow(FollowItem.from(model))
                                futureState = if (isUpdated) FollowState.TRUE else FollowState.FALSE
                            }
                            else -> {
                                return@launch
                            }
                        }

                        val listener = button.clickedListener
                        // The listener is read after the call finishes. The view's own model and
                        // visibility are not changed here; they change only when onModelUpdated is
                        // called again.
                        listener?.onFollowClicked(view.context, model.id, model.type, futureState, isUpdated)
                    }


        }
    }

    interface OnStateChangedListener

    interface OnClickedListener {
        fun onFollowClicked(context: Context, id: String, model: BikeViewModel, state: FollowState, isChanged: Boolean)
    }
}
