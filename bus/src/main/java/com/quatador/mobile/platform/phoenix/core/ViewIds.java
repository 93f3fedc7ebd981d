/*
 * Gives the account management screen's view and menu names their values from the app's R.id.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account management screen's view and menu item ids. */
public final class ViewIds {
    private ViewIds() {}

    /**
     * The same id as SecurityViewIds.toolbar.
     */
    public static final int toolbar = R.id.phoenix_toolbar;
    /**
     * account_list and recycler_view are two names for one id, phoenix_recycler_view; both find
     * the same view.
     */
    public static final int account_list = R.id.phoenix_recycler_view;
    public static final int edit_accounts = R.id.phoenix_edit_accounts;
    public static final int account_toggle = R.id.phoenix_account_toggle;
    public static final int account_remove = R.id.phoenix_account_remove;
    public static final int toolbar_title = R.id.phoenix_toolbar_title;
    public static final int recycler_view = R.id.phoenix_recycler_view;
    public static final int primary_message = R.id.phoenix_primary_message;
    public static final int secondary_message = R.id.phoenix_secondary_message;
    public static final int button_unlock = R.id.phoenix_button_unlock;
}
