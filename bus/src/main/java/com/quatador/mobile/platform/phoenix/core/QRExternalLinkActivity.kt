package com.quatador.mobile.platform.phoenix.core

/**
 * QRExternalLinkActivity handles receiving activities for QR codes, typically from outside the app
 *
 * Deep linked QR codes will be launched from this activity, which handles
 * the link from the intent data
 */
internal open class QRExternalLinkActivity : BaseQrActivity() {
    override fun onResume() {
        super.onResume()
        Telemetry.getInstance().logEvent("phnx_qr_external_scanner", null)

        // This runs on every resume, so the intent's link is handled again each time the activity
        // returns to the foreground.
        if (intent.data != null) {
            val link: String = intent.data.toString()
            handleLink(link)
        }
    }
}
