package com.quatador.mobile.platform.phoenix.core

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import resources.Ids
import resources.QrLayoutIds

/**
 * QRScanInfoActivity shows the QR scan info page
 * and marks it as shown
 * */
open class QRScanInfoActivity : BaseQrActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(QrLayoutIds.qrScanInfo)
        val closeButton = findViewById<AppCompatImageView>(Ids.close)
        // Do not show this information page again
        AppStorage.AppPrefs.putBoolean(this, "show_qr_instruction_flow", false)
        closeButton.setOnClickListener { view: View -> onCloseClicked(view) }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }
}
