package tracking

import android.webkit.WebView
import java.util.WeakHashMap

/** Tells when a web view has finished loading its page: status 0, or the load error's code. */
object WebViewTracker {

    interface Callback {
        fun onCompleted(status: Int)
    }

    private val waiting = WeakHashMap<WebView, Callback>()

    fun track(webView: WebView, callback: Callback) {
        if (webView.progress == 100) callback.onCompleted(0) else waiting[webView] = callback
    }

    /** Called by the web view's client when the page finished or failed. */
    fun onPageFinished(webView: WebView, status: Int) {
        waiting.remove(webView)?.onCompleted(status)
    }
}
