package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's view ids. */
public final class IdResources {
    private IdResources() {}

    public static final int phoenix_dialog_message = R.id.phoenix_dialog_message;
    public static final int phoenix_dialog_button = R.id.phoenix_dialog_button;
    public static final int phoenix_dialog_title = R.id.phoenix_dialog_title;
    public static final int phoenix_dialog_negative_button = R.id.phoenix_dialog_negative_button;
    public static final int phoenix_webview = R.id.phoenix_webview;
}
