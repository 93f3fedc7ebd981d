/*
 * Exposes the vertical slide-up and slide-down animation resource ids as static constants copied
 * from the app's R class.
 */
package accountkeyres;

import com.quatador.mobile.client.android.abu.bus.R;

/** The account-key screen's partial-screen entry and exit. */
public final class Animations {
    private Animations() {}

    public static final int slideVerticalUp = R.anim.phoenix_slide_vertical_up;
    public static final int slideVerticalDown = R.anim.phoenix_slide_vertical_down;
}
