/*
 * Connects the library's accounts to Android's account framework. addAccount creates nothing
 * itself: it returns the sign-in Intent for the framework to launch. getAuthToken finds the system
 * account by name in the library's own AccountManager and returns a token only if that account is
 * signed in. The remaining callbacks give fixed answers.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The library's accounts to the system's account settings: adding an account opens the library's
 * sign-in; a token is the signed-in account's access token.
 */
public class ServiceAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public ServiceAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The framework's response object goes into the Intent under the framework's own key, so
        // the launched screen can reply to the caller.
        Intent signIn = new SignInIntentBuilder().build(context)
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(android.accounts.AccountManager.KEY_INTENT, signIn);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, android.accounts.Account account,
                               String authTokenType, Bundle options) {
        // AccountManager here is the library's class, not android.accounts.AccountManager. The
        // match is by name only; the system account's type is not checked.
        Account signedIn = AccountManager.getInstance(context).getAccount(account.name);
        Bundle result = new Bundle();
        // An unknown name and a known but signed-out account get the same bad-authentication
        // error, and no token.
        if (signedIn == null || !signedIn.isLoggedIn()) {
            result.putInt(android.accounts.AccountManager.KEY_ERROR_CODE, android.accounts.AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(android.accounts.AccountManager.KEY_ERROR_MESSAGE, "not signed in");
            return result;
        }
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // getAccessToken's value is returned as is; nothing in this method refreshes it.
        result.putString(android.accounts.AccountManager.KEY_AUTHTOKEN, signedIn.getAccessToken(context));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, android.accounts.Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, android.accounts.Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, android.accounts.Account account, String[] features) {
        Bundle result = new Bundle();
        // Says the account has none of the requested features, whatever they are.
        result.putBoolean(android.accounts.AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
