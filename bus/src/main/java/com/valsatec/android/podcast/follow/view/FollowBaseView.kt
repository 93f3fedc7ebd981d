/*
 * Binding launches a coroutine in the view's scope that collects every model EmbraceBridge.observe
 * emits for the item and hands each one, possibly null, to the subclass's onModelUpdated.
 */
package com.valsatec.android.podcast.follow.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.valsatec.android.podcast.core.utils.view.ViewScope
import i8.Breadcrumbs
import j8.FollowItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import m8.EmbraceBridge

/**
 * A view of one item's follow state: bound to an item, it gets the item's state from the follow
 * list whenever it changes.
 */
abstract class FollowBaseView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var binding: Job? = null

    fun bind(item: FollowItem) {
        // Cancels the previous item's collection first, so a rebound view stops hearing about the
        // item it showed before.
        binding?.cancel()
        binding = ViewScope.scopeOf(this).launch {
            EmbraceBridge.observe(item).collect { onModelUpdated(it) }
        }
    }

    abstract fun onModelUpdated(model: Breadcrumbs?)
}
