/*
 * Holds the QR scanner's view ids as Java constants for findViewById. close is the same id that
 * resources.Ids.close gives the QR sign-in.
 */
package scanner;

import com.quatador.mobile.client.android.abu.bus.R;

/** The QR scanner's view ids. */
public final class ScannerViewIds {
    private ScannerViewIds() {}

    public static final int instructionsLayout = R.id.phoenix_qr_instructions;
    public static final int infoText = R.id.phoenix_qr_info;
    public static final int surfaceView = R.id.phoenix_qr_surface;
    public static final int close = R.id.phoenix_close_button;
}
