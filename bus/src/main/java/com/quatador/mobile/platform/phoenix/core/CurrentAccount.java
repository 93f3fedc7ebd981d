/*
 * Keeps the current account name in the app's package-named shared preferences and passes changes
 * on to the privacy account setter and a cookie provider. get returns the stored name only while
 * the account manager still finds that account. set updates the privacy account, creates the
 * cookie provider on first use, then either clears or saves. Both paths post an AccountChangeEvent
 * when the name changes. The public methods are synchronized on the class, which guards the shared
 * static provider.
 */
package com.quatador.mobile.platform.phoenix.core;

import privacy.PrivacyAccountSetter;
import privacy.PrivacyProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpCookie;
import java.util.Objects;

import bcookie.BCookieProviderFactory;
import bcookie.CookieProvider;

public class CurrentAccount {

    private static CookieProvider privacyManager;
    private CurrentAccount() {}

    @Nullable
    public static synchronized String get(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String name = prefs
                .getString("username", null);

        if (name == null) {
            return null;
        }

        // A stored name whose account is gone reads as null, while the preference entry stays in
        // place.
        return ((AccountManager) AccountManager.getInstance(context)).findAccount(name) != null ? name : null;
    }

    public static synchronized void set(@NonNull Context context, @Nullable String name) {
        AppUtils.logger.debug("Phoenix-ACookie",
                "Propagate current account: " + name + " to Privacy SDK");
        // Update the current account in the Privacy SDK
        updatePrivacyAccount(context, name);
        // Must exist before clearAccount or saveAccount run, because both use it.
        if (privacyManager == null) {
            // Create the cookie provider on first use
            privacyManager = BCookieProviderFactory.create(context);
        }

        // An empty name is treated like null and clears the current account.
        if (name == null || name.isEmpty()) {
            clearAccount(context);
        } else {
            saveAccount(context, name);
        }
    }

    /**
     * Clears current account info and fires the current username update event.
     * @param context the application context
     */
    private static void clearAccount(Context context) {
        // Read before removal so the event carries the previous name; no event is posted when no
        // valid name was stored.
        String oldName = get(context);
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.remove("username");
        editor.apply();

        // Both branches pass an empty id and token. Sync mode updates the provider's account, and
        // the other mode sets it.
        if (AppUtils.isBCookieSyncEnabled(context)) {
            privacyManager.updateAccount("", "", null);
        } else {
            privacyManager.setAccount("", "", null);
        }

        if (oldName != null && !oldName.isEmpty()) {
            AccountChangeEvent event = new AccountChangeEvent(oldName, null);
            AccountEventBus.INSTANCE.post(event);
        }
    }

    private static void updatePrivacyAccount(@NonNull Context context, String accountId) {
        PrivacyAccountSetter privacyManager = PrivacyProvider.getAccountSetter(context);
        // A null or empty id clears the privacy current account.
        if (TextUtils.isEmpty(accountId)) {
            privacyManager.setCurrentAccount(null);
        } else {
            AccountStore store = AccountManager.getInstance(context);
            Account account = store.getAccount(accountId);
            privacyManager.setCurrentAccount(((AccountManager) store).getPrivacyHelper().toPrivacyAccount(account));
        }
    }

    private static void saveAccount(@NonNull Context context, String name) {
        String oldName = get(context);
        Account account = AccountManager.getInstance(context).getAccount(name);

        // An unknown name returns here, so the preferences, event and cookie provider keep the
        // previous account even though the privacy update in set has already run.
        if (account == null) {
            return;
        }

        // update the shared prefs with current name
        AppStorage.AppPrefs.putString(context, "username", name);
        AppStorage.AppPrefs.saveString(context, "phnx_cached_username", name);
        ((AccountBase) account).setLastUsedTime(System.currentTimeMillis());

        // fire the current username update event
        if (!Objects.equals(oldName, name)) {
            AccountChangeEvent event = new AccountChangeEvent(oldName, name);
            AccountEventBus.INSTANCE.post(event);
        }
        // Sync mode passes the session token and then the first cookie named B; the other mode
        // passes the auth token.
        if (AppUtils.isBCookieSyncEnabled(context)) {
            privacyManager.updateAccount(account.getUserId(),
                    account.getSessionToken(),
                    null);
            for (HttpCookie cookie : account.getCookies()) {
                // pass on the first "B" cookie
                if (cookie.getName().equals("B")) {
                    privacyManager.setCookie(cookie, null);
                    break;
                }
            }
        } else {
            privacyManager.setAccount(account.getUserId(),
                    account.getAuthToken(),
                    null);
        }
    }
}
