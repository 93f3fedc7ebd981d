/*
 * Gives each view one main-thread coroutine scope, kept in the view's tag, and cancels it when the
 * view is detached from its window.
 */
package com.valsatec.android.podcast.core.utils.view

import android.view.View
import com.quatador.mobile.client.android.abu.bus.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A view's coroutine scope on the main thread, cancelled when the view leaves its window. */
object ViewScope {
    fun scopeOf(view: View): CoroutineScope {
        (view.getTag(R.id.view_scope) as? CoroutineScope)?.let { return it }
        // SupervisorJob keeps one failed child from cancelling its siblings.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The tag lets later calls return this same scope.
        view.setTag(R.id.view_scope, scope)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            // Detaching cancels the scope and clears the tag, so the next call makes a new scope.
            // A scope made while the view is detached is cancelled only after the view attaches
            // and then detaches.
            override fun onViewDetachedFromWindow(v: View) {
                view.removeOnAttachStateChangeListener(this)
                view.setTag(R.id.view_scope, null)
                scope.cancel()
            }
        })
        return scope
    }
}
