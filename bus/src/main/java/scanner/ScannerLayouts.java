/*
 * Holds the QR scanner layout id as a Java constant; the private constructor keeps the class from
 * being instantiated.
 */
package scanner;

import com.quatador.mobile.client.android.abu.bus.R;

/** The QR scanner's layouts. */
public final class ScannerLayouts {
    private ScannerLayouts() {}

    public static final int qrScanner = R.layout.phoenix_qr_scanner_activity;
}
