package com.quatador.mobile.platform.phoenix.core

import android.content.Intent

/**
 * PhoenixRedirectUriReceiverActivity receives the redirect from the OAuth service
 * and passes the intent on unchanged.
 */
internal class PhoenixRedirectUriReceiverActivity: BaseRedirectActivity() {
    /**
     * The same intent object is returned, so the redirect data reaches BaseRedirectActivity as
     * received.
     */
    override fun resolveIntent(intent: Intent): Intent {
        return intent
    }
}
