/*
 * Holds one waiting callback per web view until the view's client reports that its page finished,
 * so a caller learns when the page under way is done.
 */
package tracking

import android.webkit.WebView
import java.util.WeakHashMap

/** Tells when a web view has finished loading its page: status 0, or the load error's code. */
object WebViewTracker {

    interface Callback {
        fun onCompleted(status: Int)
    }

    private val waiting = WeakHashMap<WebView, Callback>()

    /** Waits only for a page under way: none loaded yet, or one loaded, is done at once. */
    fun track(webView: WebView, callback: Callback) {
        if (webView.progress == 100 || webView.url == null) callback.onCompleted(0) else waiting[webView] = callback
    }

    /** Called by the web view's client when the page finished or failed. */
    fun onPageFinished(webView: WebView, status: Int) {
        // remove returns null for a view no one waits on, so a report with no caller waiting, or a
        // second report, is ignored.
        waiting.remove(webView)?.onCompleted(status)
    }
}
