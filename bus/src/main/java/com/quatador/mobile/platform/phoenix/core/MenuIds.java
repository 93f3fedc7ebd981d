/*
 * Exposes the manage-accounts menu resource id under a constant name; the private constructor
 * keeps the class from being instantiated.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's menus. */
public final class MenuIds {
    private MenuIds() {}

    public static final int manage_accounts_menu = R.menu.phoenix_manage_accounts_menu;
}
