/*
 * The QR viewfinder's overlay and frame colours, as the app's R.color values.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The QR viewfinder's colours. */
public final class ViewFinderColors {
    private ViewFinderColors() {}

    public static final int overlay = R.color.phoenix_qr_viewfinder_overlay;
    public static final int frame = R.color.phoenix_qr_viewfinder_frame;
}
