/*
 * Holds the account switcher's layout resource ids from R as static constants, one per screen or
 * list-item layout.
 */
package switcherres;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account switcher's layouts. */
public final class Layouts {
    private Layouts() {}

    public static final int phoenix_account_switcher_activity = R.layout.phoenix_account_switcher_activity;
    public static final int phoenix_switcher_account_item = R.layout.phoenix_switcher_account_item;
    public static final int phoenix_switcher_action_item = R.layout.phoenix_switcher_action_item;
}
