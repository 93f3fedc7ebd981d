/*
 * Web activity that locks itself to portrait, loads the URL passed in an intent extra, and picks a
 * launch mode by Android version. The base class calls the overrides for the tag, start URL and
 * launch mode.
 */
package com.quatador.mobile.platform.phoenix.core

import webview.WebviewLaunchMode
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

/**
 * Use this Activity to render an URL in Webview
 */
open class QRWebviewActivity : BaseWebActivity() {
    override fun getWebViewTag(): String {
        return getDefaultTag()
    }

    override fun getStartUrl(): String? {
        return getQrUrlExtra()
    }

    open fun isAndroidOreo(): Boolean {
        // True only for API levels 26 and 27.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
    }

    override fun applyLaunchMode() {
        if (isAndroidOreo()) {
            // On those two releases the activity uses the Oreo-specific compatibility mode.
            setLaunchMode(WebviewLaunchMode.OREO_COMPAT)
        } else {
            setLaunchMode(WebviewLaunchMode.DEFAULT_MODE)
        }
    }

    open fun getDefaultTag(): String {
        return TAG
    }

    open fun getQrUrlExtra(): String? {
        // Null when the extra is missing.
        return intent.getStringExtra(QR_URL_EXTRA_KEY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the orientation is already fixed when the base class's
        // setup runs.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
    }

    companion object {
        const val TAG = "QRWebviewActivity"

        /**
         * String|URL:  URL to launch QRWebviewActivity
         */
        const val QR_URL_EXTRA_KEY = "com.quatador.mobile.platform.phoenix.core.QRWebviewActivity.qrarurl"
    }
}
