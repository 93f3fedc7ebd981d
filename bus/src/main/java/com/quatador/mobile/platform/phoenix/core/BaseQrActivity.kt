/*
 * Gives QR screens one way to act on a scanned or linked code: only https links on the configured
 * sign-in host go on to QRWebviewActivity.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Intent
import android.net.Uri

/** The base of the QR sign-in's screens. */
open class BaseQrActivity : BaseActivity() {
    /** A scanned or linked code: a page of the sign-in server opens in the QR web screen; others are not the library's. */
    fun handleLink(link: String) {
        val uri = Uri.parse(link)
        if (uri.scheme == "https" && uri.host == AppConfig.getHost(this)) {
            startActivity(Intent(this, QRWebviewActivity::class.java).putExtra(QRWebviewActivity.QR_URL_EXTRA_KEY, link))
        } else {
            AppUtils.logger.d("BaseQrActivity", "not a sign-in link: $link")
        }
        // finish runs on both paths, so the calling screen never stays open after a code.
        finish()
    }
}
