/*
 * Holds the account's guid and login hint, each set once in the constructor.
 */
package privacy;

/** The account the privacy library acts for: its guid and the name to offer as login hint. */
public final class PrivacyAccount {
    public final String guid;
    public final String loginHint;

    public PrivacyAccount(String guid, String loginHint) {
        this.guid = guid;
        this.loginHint = loginHint;
    }
}
