/*
 * Exposes the account-key dialog theme's style resource id as a constant from the app's R class.
 */
package accountkeyres;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account-key screen's styles. */
public final class Styles {
    private Styles() {}

    public static final int phoenix_MaterialTheme_Dialog_AccountKey = R.style.phoenix_MaterialTheme_Dialog_AccountKey;
}
