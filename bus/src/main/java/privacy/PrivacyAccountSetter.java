/*
 * A single-method callback that replaces the current privacy account.
 */
package privacy;

/** Tells the privacy library which account is current (null: none). */
public interface PrivacyAccountSetter {
    void setCurrentAccount(PrivacyAccount account);
}
