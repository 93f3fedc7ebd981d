package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;

/** Opens the QR code sign-in (the scanner). */
public class QrSignInIntentBuilder {
    public Intent build(Context context) {
        return new Intent().setClassName(context, "com.quatador.mobile.platform.phoenix.core.QrScannerActivity");
    }
}
