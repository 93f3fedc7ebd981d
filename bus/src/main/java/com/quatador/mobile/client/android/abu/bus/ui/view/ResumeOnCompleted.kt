/*
 * Bridges a WebViewTracker callback to a suspended coroutine, resuming it once tracking completes.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import tracking.WebViewTracker
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ResumeOnCompleted(private val continuation: Continuation<Unit>) : WebViewTracker.Callback {
  override fun onCompleted(status: Int) {
    // Resumes regardless of the status value.
    continuation.resume(Unit)
  }
}
