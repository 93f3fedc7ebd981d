/*
 * Stores the current privacy account in one static volatile field. Every setter handed out writes
 * that same field, and getCurrentAccount sees the latest write from any thread.
 */
package privacy;

import android.content.Context;

/** The privacy library's entry: it keeps the current account for the privacy links it opens. */
public final class PrivacyProvider {
    private static volatile PrivacyAccount currentAccount;

    private PrivacyProvider() {}

    public static PrivacyAccountSetter getAccountSetter(Context context) {
        return account -> currentAccount = account;
    }

    public static PrivacyAccount getCurrentAccount() {
        return currentAccount;
    }
}
