package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's strings. */
public final class StringResources {
    private StringResources() {}

    public static final int phoenix_auth_error = R.string.phoenix_auth_error;
    public static final int phoenix_auth_general_error = R.string.phoenix_auth_general_error;
    public static final int phoenix_spec_id = R.string.phoenix_spec_id;
    public static final int phoenix_dialog_button = R.string.phoenix_dialog_button;
}
