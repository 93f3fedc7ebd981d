/*
 * Names the app's tooltip duration integer resource for the library's code.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's integers. */
public final class IntegerIds {
    private IntegerIds() {}

    public static final int edit_tooltip_duration = R.integer.phoenix_edit_tooltip_duration;
}
