package com.quatador.mobile.platform.phoenix.core

import android.content.Intent

/**
 * Receives the redirect URI callback and passes the incoming intent on unchanged.
 */
class RedirectUriReceiverActivity : BaseRedirectActivity() {
    /**
     * The same intent object is returned, with no extras added or removed.
     */
    override fun resolveIntent(intent: Intent): Intent {
        return intent
    }
}
