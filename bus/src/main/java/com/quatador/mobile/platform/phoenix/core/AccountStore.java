/*
 * Read side of the account store: look up one account by user name, or get all of them.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.List;

/** The accounts signed in on this device. */
public interface AccountStore {
    Account getAccount(String name);

    List<Account> getAccounts();
}
