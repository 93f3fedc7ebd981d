/*
 * Gives the library's code one place for the view ids it looks up, each a copy of the app's
 * generated R id. Library code uses the names declared here, and several differ from their R
 * names, such as toolbar for phoenix_toolbar.
 */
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
    public static final int toolbar = R.id.phoenix_toolbar;
    public static final int accountImage = R.id.phoenix_account_image;
    public static final int avatarBadge = R.id.phoenix_avatar_badge;
    public static final int avatarProgress = R.id.phoenix_avatar_progress;
    public static final int accountDisplayName = R.id.phoenix_account_display_name;
    public static final int accountUsername = R.id.phoenix_account_username;
    public static final int accountGroups = R.id.phoenix_account_groups;
}
