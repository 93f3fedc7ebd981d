/*
 * Opens QrScannerActivity on creation and waits for its result under request code 2. A returned
 * "barcode" extra is stored, and onResume, which runs after onActivityResult, hands it to
 * handleLink once and then clears it. A cancelled scan, a null intent or a missing extra finishes
 * the activity.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * QRInternalLinkActivity handles receiving activities for AppScanner QR codes
 *
 * Launches QrScannerActivity and waits for a barcode to be returned
 */
open class QRInternalLinkActivity : BaseQrActivity() {
    companion object {
        private const val TAG = "QRInternalLinkActivity"
        private const val EXTRA_BARCODE = "barcode"
    }

    /**
     * "" means no barcode is pending; onResume treats only a non-empty value as a link.
     */
    private var barcodeValue: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telemetry.getInstance().logEvent("phnx_qr_in_app_scanner", null)
        startActivityForResult(Intent(this, QrScannerActivity::class.java), 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2 -> if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // finish runs only when getStringExtra returns null; an empty barcode is
                    // stored as "" and is then ignored rather than closing the activity.
                    data.getStringExtra(EXTRA_BARCODE)?.let { barcodeValue = it } ?: finish()
                } else {
                    finish()
                }
            } else {
                AppUtils.logger.d(TAG, "Barcode Error")
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        if (!barcodeValue.equals("", ignoreCase = true)) {
            handleLink(barcodeValue)
            // Clearing the value keeps later resumes from handling the same link again.
            barcodeValue = ""
        }
    }
}
