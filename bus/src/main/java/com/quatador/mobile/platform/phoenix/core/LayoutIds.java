/*
 * Maps the names library code uses to the app's layout resources, plus one platform layout for
 * dialog list rows.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's layouts. */
public final class LayoutIds {
    private LayoutIds() {}

    public static final int activity_auth = R.layout.phoenix_activity_auth;
    /**
     * termsAndPrivacy, progressiveReg, MULTI_FACTOR_AUTH and partnerAuth all point at the same
     * layout as activity_auth, so a change to phoenix_activity_auth shows on all of those screens.
     */
    public static final int termsAndPrivacy = R.layout.phoenix_activity_auth;
    public static final int activity_web = R.layout.phoenix_activity_web;
    public static final int phoenix_dialog = R.layout.phoenix_dialog;
    public static final int phoenix_two_button_dialog = R.layout.phoenix_two_button_dialog;
    /**
     * manage_accounts_activity uses the account switcher layout under a different name.
     */
    public static final int manage_accounts_activity = R.layout.phoenix_account_switcher_activity;
    public static final int manage_accounts_item = R.layout.phoenix_manage_accounts_item;
    public static final int accountInfoActivity = R.layout.phoenix_account_info_activity;
    /**
     * The platform's own select_dialog_item row, not one of the app's layouts.
     */
    public static final int dialogListItem = android.R.layout.select_dialog_item;
    public static final int phoenix_account_picker_activity = R.layout.phoenix_account_picker_activity;
    public static final int phoenix_app_lock_activity = R.layout.phoenix_app_lock_activity;
    public static final int security = R.layout.phoenix_security_activity;
    // web-page flows (progressive registration): a progress bar while the pickers show
    public static final int progressiveReg = R.layout.phoenix_activity_auth;
    // mfa, partner auth: a progress while their page is open
    public static final int MULTI_FACTOR_AUTH = R.layout.phoenix_activity_auth;
    public static final int partnerAuth = R.layout.phoenix_activity_auth;
}
