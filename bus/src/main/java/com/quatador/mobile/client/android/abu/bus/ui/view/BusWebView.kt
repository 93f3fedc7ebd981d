package com.quatador.mobile.client.android.abu.bus.ui.view

import tracking.WebViewTracker
import useragent.UserAgentProvider
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import kotlinx.coroutines.yield
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BusWebView : WebView {
  constructor(context: Context) : super(context.withContext()) {
    applyUserAgent()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(
    context.withContext(),
    attrs
  ) {
    applyUserAgent()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context.withContext(
    ), attrs, defStyleAttr
  ) {
    applyUserAgent()
  }

  /**
   * Replaces the WebView's user-agent string with the customized one.
   */
  private fun applyUserAgent() {
    // Runs after the super constructor, so build receives the platform default string and its
    // result replaces it.
    settings.userAgentString = UserAgentProvider.build(settings.userAgentString)
  }

  /**
   * Suspends until the tracking call on the given WebView reports completion.
   * Resumes right away if starting the call throws.
   */
  private suspend fun awaitWebViewLoad(webView: WebView) {
    // Suspends until the continuation resumes; if track neither throws nor calls onCompleted, the
    // caller never returns.
    suspendCoroutine<Unit> { continuation ->
      try {
        WebViewTracker.track(
          webView,
          ResumeOnCompleted(continuation)
        )
      } catch (e: Exception) {
        continuation.resume(Unit) // fallback if something goes wrong
      }
    }
  }

  /**
   * Runs the tracking call on this WebView, then notifies the account component.
   */
  suspend fun trackingWebView() {
    awaitWebViewLoad(this)
    // yield checks for cancellation, so a cancelled caller stops here and skips the account
    // notification.
    yield()
    AccountManager.onWebViewTracked(context)
    yield()
  }

  /**
   * Returns the context used for WebView initialization unchanged.
   */
  companion object {
    private fun Context.withContext(
    ): Context = this
  }
}
