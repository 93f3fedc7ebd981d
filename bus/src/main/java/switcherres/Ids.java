/*
 * Gathers the account switcher's view ids from R under unprefixed names, so its code reads them
 * from one class; all are static constants, and the class holds no state.
 */
package switcherres;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account switcher's view ids. */
public final class Ids {
    /**
     * Private, so the class is never instantiated.
     */
    private Ids() {}

    public static final int toolbar = R.id.phoenix_toolbar;
    public static final int recycler_view = R.id.phoenix_recycler_view;
    public static final int account_name = R.id.phoenix_account_name;
    public static final int account_user_name = R.id.phoenix_account_user_name;
    public static final int account_current = R.id.phoenix_account_current;
    public static final int account_info = R.id.phoenix_account_info;
    public static final int account_avatar = R.id.phoenix_account_avatar;
}
