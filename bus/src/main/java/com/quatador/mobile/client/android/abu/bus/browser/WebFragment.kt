/*
 * Hosts a web page in a BusWebView with JavaScript on, and routes its events out of the view.
 * Links go to the screen's TrackerState, finished loads and main-frame errors go to
 * WebViewTracker, and titles go to the screen. create builds the arguments that onViewCreated
 * requires, holding the URL and the headers. The WebView reference lives only between onCreateView
 * and onDestroyView, and handleBackPress relies on it.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.quatador.mobile.client.android.abu.bus.ui.view.BusWebView
import link.UrlResult
import tracking.WebViewTracker

/**
 * A web page in a [BusWebView]. Each link the page opens goes to the screen's [BikeViewModel.TrackerState]
 * first; the page loads it itself only when the screen answers Default.
 */
class WebFragment : Fragment() {

    private var callback: BikeViewModel.TrackerState? = null
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = BusWebView(requireContext())
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the link. Any answer other than
            // Default means the screen took the link; with no callback, the page loads it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                callback?.handleUrl(request.url.toString())?.let { it != UrlResult.Default } ?: false

            override fun onPageFinished(view: WebView, url: String?) = WebViewTracker.onPageFinished(view, 0)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure ends the page for the tracker, which receives its
                // error code. Failed subresources are ignored, and a successful finish reports 0.
                if (request.isForMainFrame) WebViewTracker.onPageFinished(view, error.errorCode)
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (title != null) callback?.onTitleReceived(title)
            }
        }
        webView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val headers = args.getSerializable(ARG_HEADERS) as? HashMap<String, String>
        // Loads only on a first creation; when there is saved state, this does not load the URL.
        // Missing headers become an empty map.
        if (savedInstanceState == null) webView?.loadUrl(args.getString(ARG_URL).orEmpty(), headers.orEmpty())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView = null
    }

    /** Goes back a page; false when the page has no history, so the screen handles back. */
    fun handleBackPress(): Boolean {
        val view = webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    companion object {
        private const val ARG_URL = "arg_url"
        private const val ARG_HEADERS = "arg_headers"

        fun create(url: String, headers: HashMap<String, String>?, callback: BikeViewModel.TrackerState): WebFragment =
            WebFragment().apply {
                // The callback is held in the instance, not in the arguments. A fragment that the
                // system recreates from its arguments therefore has none, and it loads every link
                // itself.
                this.callback = callback
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putSerializable(ARG_HEADERS, headers)
                }
            }
    }
}
