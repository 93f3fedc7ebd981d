/*
 * Keeps the QR scan info layout id as a compile-time constant.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R as AppR

/** The QR sign-in's layouts. */
object QrLayoutIds {
    const val qrScanInfo = AppR.layout.phoenix_qr_scan_info_activity
}
