/*
 * The callbacks a SwitcherAdapter row calls: navigation to account screens, the chosen account,
 * and the progress and error UI around a token refresh.
 */
package com.quatador.mobile.platform.phoenix.core;

/** What the account list's rows ask of their screen. */
public interface SwitcherListener {
    void openAccountInfo(Account account);

    void openAccountDetails(Account account);

    void openManageAccounts();

    void openAddAccount();

    void onAccountChosen(Account account);

    void showProgressDialog();

    void hideProgressDialog();

    void showError(String message);
}
