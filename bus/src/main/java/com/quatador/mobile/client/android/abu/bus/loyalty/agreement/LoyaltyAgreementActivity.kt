package com.quatador.mobile.client.android.abu.bus.loyalty.agreement

import dialog.DialogBuilder
import ads.ViewModelConfig
import util.ActivityUtil
import util.CoroutineLaunchHelper
import util.DialogHelper
import util.FragmentResultHelper
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.view.BusWebView
import java.lang.ref.WeakReference
import res.ResourceDrawables
import res.ResourceIds
import res.LayoutIds
import res.ResourceStrings
import base.BaseActivity

class LoyaltyAgreementActivity : BaseActivity() {
    private val doneUrl = "https://tw.yahoo.com/member"

    private lateinit var webView: BusWebView
    private var isAtos: Boolean = false

    override fun createViewModelConfig(): ViewModelConfig<*, *>? = null

    /**
     * Back walks the page history first; only when none is left does ATOS mode ask before leaving,
     * and other modes close at once.
     */
    override fun onBackPressed() = when {
        webView.canGoBack() -> webView.goBack()
        isAtos              -> showLeaveDialog()
        else                -> super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_loyalty_agreement)

        // Only AgreementResultContract sends true here; the public launch() sends false.
        val showBack = intent.getBooleanExtra(BUNDLE_KEY_IS_ATOS, false)
        isAtos = showBack
        if (showBack) {
            ActivityUtil.setToolbarTitle(this, getString(ResourceStrings.loyalty_agreement_title))
        } else {
            ActivityUtil.setToolbarTitle(this, "")
        }

        // The done URL tells the page where to redirect once the agreement is accepted
        val url = intent.getStringExtra(BUNDLE_KEY_ATOS_URL)
            ?.let { "$it?$WEBVIEW_SRC_MARK&$WEBVIEW_DONE_MARK$doneUrl" }
            .orEmpty()

        webView = findViewById(ResourceIds.web_view)
        val pb = findViewById<BusMangoLoader>(ResourceIds.loader)

        supportActionBar?.setHomeAsUpIndicator(ResourceDrawables.ic_home_as_up)

        pb.visibility = View.VISIBLE

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Reaching the done URL means the agreement was accepted
                return if (doneUrl == request?.url?.toString()) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    true
                } else false
            }
        }

        webView.webChromeClient = ProgressChromeClient(pb)

        webView.isVerticalScrollBarEnabled = true

        // Tracking is set up before the load so the first page is covered. When no ATOS URL extra
        // was passed, url is empty.
        CoroutineLaunchHelper.launch(lifecycleScope) {
            webView.trackingWebView()

            webView.loadUrl(url)
        }

        // This key must match the DialogBuilderStep key in showLeaveDialog(); leaving through the
        // dialog reports RESULT_CANCELED to the caller.
        FragmentResultHelper.setResultListener(supportFragmentManager, "dialog_action_leave", this, null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button is intercepted only in ATOS mode, the same as back.
        return if (isAtos && item.itemId == android.R.id.home) {
            showLeaveDialog()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    private fun showLeaveDialog() {
        DialogHelper.show(
            this,
            DialogBuilder.DialogBuilderStep("dialog_action_leave")
                .title(getString(ResourceStrings.leave_dialog_title))
                .message(getString(ResourceStrings.leave_dialog_message))
                .positiveButton(getString(ResourceStrings.leave_dialog_positive))
                .negativeButton(getString(ResourceStrings.leave_dialog_negative))
                .cancelable(false)
                .build(),
            DIALOG_AGREEMENT
        )
    }

    class ProgressChromeClient(private val loader: BusMangoLoader) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The loader is hidden only once progress reaches 100, so a page that never finishes
            // keeps it visible.
            if (newProgress == 100)
                loader.visibility = View.GONE
            super.onProgressChanged(view, newProgress)
        }
    }

    class AgreementResultObserver(activity: ComponentActivity, private val onAgreed: (() -> Unit)? = null) :
        DefaultLifecycleObserver {
        /**
         * If the activity is gone by onCreate, launcher is never assigned, so launch() must only
         * be called after the owner's onCreate has run.
         */
        private val activityRef = WeakReference(activity)
        private lateinit var launcher: ActivityResultLauncher<String>

        init {
            activity.lifecycle.addObserver(this)
        }

        fun launch(atosUrl: String) {
            launcher.launch(atosUrl)
        }

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)

            val activity = activityRef.get() ?: return
            launcher = activity.registerForActivityResult(AgreementResultContract()) {
                onResult(it)
            }
        }

        /**
         * A null or false result is ignored; onAgreed runs only on acceptance.
         */
        private fun onResult(agreed: Boolean?) {
            if (agreed == true) {
                onAgreed?.invoke()
            }
        }
    }

    private class AgreementResultContract : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, payload: String): Intent {
            return buildIntent(context, payload, true)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // Any other code, such as RESULT_CANCELED from the leave dialog or a plain finish,
            // counts as not agreed.
            return resultCode == Activity.RESULT_OK
        }

    }

    companion object {
        private const val BUNDLE_KEY_ATOS_URL = "bundle_key_atos_url"
        private const val BUNDLE_KEY_IS_ATOS = "bundle_key_is_atos"
        private const val WEBVIEW_SRC_MARK = ".src=bus-tw"
        private const val WEBVIEW_DONE_MARK = ".done="
        private const val DIALOG_AGREEMENT = "agreement_dialog"

        private fun buildIntent(context: Context, atosUrl: String?, isAtos: Boolean): Intent {
            return Intent(context, LoyaltyAgreementActivity::class.java).apply {
                putExtra(BUNDLE_KEY_ATOS_URL, atosUrl)
                putExtra(BUNDLE_KEY_IS_ATOS, isAtos)
            }
        }

        fun launch(activity: Activity, url: String) {
            activity.startActivity(buildIntent(activity, url, false))
        }
    }
}
