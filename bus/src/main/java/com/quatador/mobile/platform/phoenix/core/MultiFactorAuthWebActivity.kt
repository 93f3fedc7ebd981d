/*
 * Shows the web page for an MFA challenge or an account upgrade. It loads the URL passed as
 * extra_url, or the one restored from saved_url, and tags its web view by request type. A "done"
 * event with a numeric result becomes RESULT_OK plus the ResultKey extra that
 * MultiFactorAuthActivity reads. A non-numeric result finishes with -746, and "dismiss" finishes
 * without setting a result, which Android reports as RESULT_CANCELED. With no URL the activity
 * finishes right after creation.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting

/**
 * MFA Webview
 */
@Suppress("DEPRECATION")
open class MultiFactorAuthWebActivity : BaseWebActivity() {

    open var savedUrl: String? = ""

    companion object

    @VisibleForTesting
    override fun getWebViewTag(): String {
        return if ("com.quatador.mobile.platform.phoenix.core_Challenge" == intent.getStringExtra("com.quatador.mobile.platform.phoenix.core_internalType")) "mfa_challenge_webview" else {
            "account_upgrade_webview"
        }
    }

    @VisibleForTesting
    override fun getStartUrl(): String {
        return savedUrl.toString()
    }

    @VisibleForTesting
    override fun handleAction(context: Context?, event: String?, data: HashMap<String, String>?) {
        if (!event.isNullOrEmpty()) {
            // A "done" event with no result entry sets nothing and leaves the page open.
            if ("done" == event && data != null) {
                val result = data["result"]
                val intent = Intent()
                if (result != null) {
                    try {
                        intent.putExtra("com.quatador.mobile.platform.phoenix.core.MultiFactorAuthWebActivity.ResultKey", result.toInt())
                        setResult(RESULT_OK, intent)
                        finish()
                    } catch (exception: NumberFormatException) {
                        setResult(-746, intent)
                        finish()
                    }
                }
            } else if ("dismiss" == event) {
                finish()
            }
        }
        // The base class still receives every event, including those handled above.
        super.handleAction(context, event, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Restored state takes precedence over the intent extra, so recreation reloads the saved
        // URL.
        savedUrl = if (savedInstanceState != null)
            savedInstanceState.getString("saved_url")
        else
            intent.getStringExtra("extra_url")
        // super.onCreate runs in both branches. A missing or blank URL then ends the activity at
        // once.
        if (savedUrl.isNullOrBlank()) {
            super.onCreate(savedInstanceState)
            finish()
        } else {
            super.onCreate(savedInstanceState)
        }
    }

    @Suppress("VisibleForTests")
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public override fun onSaveInstanceState(outState: Bundle) {
        // The URL is stored before the base class saves its own state, under the key that onCreate
        // reads back.
        outState.putString("saved_url", savedUrl)
        super.onSaveInstanceState(outState)
    }
}
