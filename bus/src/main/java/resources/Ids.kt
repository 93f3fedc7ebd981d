/*
 * Holds the QR sign-in's close-button id, the same id that scanner.ScannerViewIds.close uses.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R as AppR

/** The QR sign-in's view ids. */
object Ids {
    const val close = AppR.id.phoenix_close_button
}
