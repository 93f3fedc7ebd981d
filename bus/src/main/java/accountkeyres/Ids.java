/*
 * Exposes the close button's view id as a constant taken from the app's R class.
 */
package accountkeyres;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account-key screen's view ids. */
public final class Ids {
    private Ids() {}

    public static final int phoenix_close_button = R.id.phoenix_close_button;
}
