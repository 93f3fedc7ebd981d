/*
 * Builds an explicit Intent that names the QR screen's class as a string, within the caller's own
 * package.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens the QR code sign-in: the scanner, whose code the link screen handles. */
public class QrSignInIntentBuilder {
    public Intent build(Context context) {
        return new Intent().setClassName(context, "com.quatador.mobile.platform.phoenix.core.QRInternalLinkActivity");
    }
}
