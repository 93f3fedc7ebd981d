package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's layouts. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int activity_auth = R.layout.phoenix_activity_auth;
    public static final int activity_web = R.layout.phoenix_activity_web;
    public static final int phoenix_dialog = R.layout.phoenix_dialog;
}
