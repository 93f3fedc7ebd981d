/*
 * Keeps the device's signed-in accounts in memory and in a private preferences file, loading them
 * once when the singleton is built and writing them back through save and remove. The map is keyed
 * by user name in insertion order, and the "names" entry holds those keys joined with newlines, so
 * loading restores the order accounts were added in. Construction also sets up the push side: it
 * registers for push-token changes, adds the pending-notification handler and tracks the
 * activities of the whole application. Map access is synchronized on the instance, while the
 * refresher, privacy helper and event logger are new objects on each call.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

import privacy.PrivacyAccount;

/**
 * The library's account store: the accounts signed in on this device, in the order they were
 * added, kept in its own preferences file (one JSON object per account).
 */
public class AccountManager implements AccountStore {
    /**
     * One store per application context; it is replaced when a different application context asks
     * for it.
     */
    private static AccountManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Keys are user names; insertion order is the order accounts are listed and saved in.
     */
    private final Map<String, AccountBase> accounts = new LinkedHashMap<>();
    // account key (push side): the push manager, the listeners of pending notifications, the screen in front
    private final NotificationManagerShadowfax notificationManager;
    private final NotificationListeners notificationListeners = new NotificationListeners();
    /**
     * The tracker is given the same listener set that the constructor later adds the
     * pending-notification handler to.
     */
    private final ActivityTracker activityTracker = new ActivityTracker(notificationListeners);

    private AccountManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("phoenix_accounts", Context.MODE_PRIVATE);
        // The key store's EC keys and ECIES come from BouncyCastle, which a JVM host lacks.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // An empty or missing names entry splits to a single empty string, which the isEmpty check
        // skips; "alice\nbob" loads account.alice and then account.bob.
        for (String name : prefs.getString("names", "").split("\n")) {
            String json = prefs.getString("account." + name, null);
            if (!name.isEmpty() && json != null) {
                try {
                    accounts.put(name, AccountBase.fromJson(this, new JSONObject(json)));
                } catch (JSONException e) {
                    AppUtils.logger.error("AccountManager", "unreadable account " + name + ": " + e);
                }
            }
        }
        // The push side starts with the store: it takes the push token and the account-key pushes,
        // and a pending one is shown when a screen of the app comes to the front.
        notificationManager = new NotificationManagerShadowfax(context);
        notificationManager.registerPushTokenChangeListener(this);
        notificationListeners.add(new PendingNotificationHandler());
        ((Application) context).registerActivityLifecycleCallbacks(activityTracker);
    }

    /** The store of the application the context belongs to. */
    public static synchronized AccountStore getInstance(Context context) {
        // Comparing against the application context lets every component of one app share the
        // store, and it makes the constructor always get the application context that its
        // Application cast needs.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AccountManager(app);
        }
        return instance;
    }

    @Override
    public synchronized Account getAccount(String name) {
        return accounts.get(name);
    }

    @Override
    public synchronized List<Account> getAccounts() {
        // A copy, so callers may iterate or change the list without touching the store's map.
        return new ArrayList<>(accounts.values());
    }

    /** The account signed in with that name or e-mail address, or null. */
    public synchronized Account findAccount(String name) {
        // Matches the user name or the e-mail, both ignoring case; the first match in add order
        // wins, and an account without an e-mail can match only by user name.
        for (AccountBase account : accounts.values()) {
            if (account.userName.equalsIgnoreCase(name) || name.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** This install's secret, sent with the device id when the sign-in page registers a user. */
    public String getDeviceSecret() {
        // Made on first use and kept: 32 random bytes in URL-safe Base64 with no padding or line
        // breaks give a 43-character string, returned unchanged afterwards.
        String secret = prefs.getString("device_secret", null);
        if (secret == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("device_secret", secret).apply();
        }
        return secret;
    }

    /** The fsc cookie that the apps signed in on this device share (AccountDataReceiver). */
    public String getFsc() {
        return prefs.getString("fsc", null);
    }

    /** Keeps the shared fsc cookie; broadcast tells whether it came from this app (no other app is told here). */
    public void setFsc(String fsc, boolean broadcast) {
        prefs.edit().putString("fsc", fsc).apply();
    }

    // privacy consent (PrivacyConsentRefreshWorker): the accounts' user info refresher
    public AccountRefresher getRefresher() {
        return new AccountRefresher();
    }

    public PrivacyHelper getPrivacyHelper() {
        return new PrivacyHelper();
    }

    /** The account of that name, added (not yet saved) when it is new. */
    synchronized AccountBase addAccount(String name) {
        // A known name returns the existing object, so repeated calls share one account; a new one
        // lives only in memory until save is called.
        AccountBase account = accounts.get(name);
        if (account == null) {
            account = new AccountBase(this, name);
            accounts.put(name, account);
        }
        return account;
    }

    synchronized void remove(AccountBase account) {
        // Removing from the map first makes the rewritten names list already lack this user.
        accounts.remove(account.userName);
        prefs.edit()
                .putString("names", String.join("\n", accounts.keySet()))
                .remove("account." + account.userName)
                .apply();
    }

    synchronized void save(AccountBase account) {
        try {
            // names is rebuilt from the whole map on every save, which is how an account made by
            // addAccount enters the list; apply writes in the background.
            prefs.edit()
                    .putString("names", String.join("\n", accounts.keySet()))
                    .putString("account." + account.userName, account.toJson().toString())
                    .apply();
        } catch (JSONException e) {
            // A JSON failure in toJson is rethrown unchecked, and nothing is written for that
            // account.
            throw new IllegalStateException(e);
        }
    }

    // web-page flows (trap): the users' events (the privacy trap's actions)
    public EventLogger getEventLogger() {
        return new EventLogger();
    }

    /** A user's event with its params (those of the page's action); it goes to the library's log. */
    public static final class EventLogger {
        public void logEvent(Context context, String userName, Map<String, String> params) {
            // The params are copied so the caller's map is untouched; a userName key already in
            // params is overwritten by the argument.
            Map<String, Object> event = new LinkedHashMap<>(params);
            event.put("userName", userName);
            Telemetry.getInstance().logEvent("phnx_account_event", event);
        }
    }

    // account key (push side)
    /** The account of the server's user id (guid), or null. */
    public synchronized Account getAccountByGuid(String guid) {
        for (AccountBase account : accounts.values()) {
            // Accounts without a server user id never match, and a null guid matches nothing.
            if (account.userId != null && account.userId.equals(guid)) {
                return account;
            }
        }
        return null;
    }

    /** The push library's token of this install, which the account-key pushes come to. */
    public void setPushToken(String pushToken) {
        prefs.edit().putString("push_token", pushToken).apply();
    }

    ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    /** The push manager, which subscribes a signed-in account to its account-key pushes. */
    INotificationManager getNotificationManager() {
        return notificationManager;
    }

    /** The account as the privacy library takes it. */
    public static final class PrivacyHelper {
        public PrivacyAccount toPrivacyAccount(Account account) {
            // A null account maps to null, not to an empty privacy account.
            return account == null ? null : new PrivacyAccount(account.getUserId(), account.getUserName());
        }
    }
}
