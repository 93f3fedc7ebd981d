/*
 * Shows the partner auth page in a web view. On first launch the start URL comes from the
 * "extra_url" intent extra, and after recreation it comes from saved state. It is written back on
 * each save, and a null or blank URL closes the activity right after base setup.
 */
package com.quatador.mobile.platform.phoenix.core

import android.os.Bundle
import androidx.annotation.VisibleForTesting

/**
 * Web activity that loads the partner auth page
 */
internal open class PartnerAuthWebActivity() : BaseWebActivity() {
    companion object {
        /**
         * Name of updated url to save during orientation change
         */
        private const val SAVED_URL = "saved_url"
    }

    internal open var currentUrl: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        currentUrl = if (savedInstanceState != null) savedInstanceState.getString(SAVED_URL) else intent.getStringExtra("extra_url")
        if (currentUrl.isNullOrBlank()) {
            super.onCreate(savedInstanceState)
            // super.onCreate must still run before finish, since Android requires every
            // Activity.onCreate to call through to super.
            finish()
        } else {
            super.onCreate(savedInstanceState)
        }
    }

    @VisibleForTesting
    override fun getStartUrl(): String {
        return currentUrl.toString()
    }

    @VisibleForTesting
    override fun getWebViewTag(): String {
        return "partner_auth_webview"
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVED_URL, currentUrl)
        super.onSaveInstanceState(outState)
    }
}
