/*
 * Stores the lock settings in the library's shared preferences and passes prompts on to
 * BiometricHelper. The account lock and the app lock are separate on/off settings. The app lock
 * also keeps an unlock time and a timeout, which together decide when it asks again. Every write
 * uses apply, so it reaches disk in the background while later reads in this process already see
 * the new value.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** The device lock (PIN, pattern, password, fingerprint) that guards the account's pages. */
public class DeviceLockHelper {
    private static final DeviceLockHelper INSTANCE = new DeviceLockHelper();
    /** The account lock's setting, the one BiometricHelper reads. */
    static final String ACCOUNT_LOCK = "phnx_device_lock";
    private static final String APP_LOCK = "phnx_app_lock";
    private static final String APP_UNLOCKED_AT = "phnx_app_unlocked_at";
    private static final String LOCK_ENABLED = "phnx_lock_enabled";
    private static final String TIMEOUT = "phnx_app_lock_timeout";

    public static DeviceLockHelper getInstance() {
        return INSTANCE;
    }

    /** Whether the device has a lock that can confirm the user. */
    public boolean isDeviceLockAvailable(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Unlike isLockSupported, this needs a PIN, pattern or password to be set, not only the
        // lock screen service.
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Whether the device has a lock screen service that can lock the app and the accounts. */
    public boolean isLockSupported(Context context) {
        return context.getSystemService(Context.KEYGUARD_SERVICE) != null;
    }

    /** The account lock: choosing or switching on an account confirms the device lock first. */
    public boolean isAccountLocked(Context context) {
        // Reads only the stored setting; isAccountLockEnabled also needs the device to be secured.
        return prefs(context).getBoolean(ACCOUNT_LOCK, false);
    }

    public void setAccountLock(Context context, boolean on) {
        // Writes the key BiometricHelper reads, so the change shows in isDeviceLockEnabled at
        // once.
        prefs(context).edit().putBoolean(ACCOUNT_LOCK, on).apply();
    }

    /** The app lock: the app asks for the device lock when it comes back after the timeout. */
    public boolean isAppLocked(Context context) {
        return prefs(context).getBoolean(APP_LOCK, false);
    }

    public void setAppLock(Context context, boolean on) {
        prefs(context).edit().putBoolean(APP_LOCK, on).apply();
    }

    /** Marks the app locked, or unlocked now (the time the timeout counts from). */
    public void setAppLocked(Context context, boolean locked) {
        // 0 stands for locked; otherwise the current time in milliseconds is stored as the point
        // the timeout is counted from.
        prefs(context).edit().putLong(APP_UNLOCKED_AT, locked ? 0L : System.currentTimeMillis()).apply();
    }

    /** Whether the locks may be used at all (off once the device lost its lock screen). */
    public void setLockEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(LOCK_ENABLED, enabled).apply();
    }

    public long getTimeout(Context context) {
        // Falls back to LockTimeout.ONE_MINUTE until a timeout is stored; values are in
        // milliseconds.
        return prefs(context).getLong(TIMEOUT, LockTimeout.ONE_MINUTE.getMillis());
    }

    public void setTimeout(Context context, long millis) {
        prefs(context).edit().putLong(TIMEOUT, millis).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return AppStorage.AppPrefs.getSharedPreferences(context);
    }

    /** Whether the user asked that choosing an account confirms the device lock (and the device has one). */
    public boolean isAccountLockEnabled(Context context) {
        // Passes the question on, so both helpers give the same answer from the same preference
        // key.
        return BiometricHelper.getInstance().isDeviceLockEnabled(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void authenticate(Activity activity, BiometricPrompt.AuthenticationCallback callback) {
        BiometricHelper.getInstance().authenticate(activity, callback);
    }

    /** Before Q: the system's confirm-credential screen, its result to the request code. */
    public void startLegacyAuth(Activity activity, int requestCode) {
        // Same as BiometricHelper.authenticateForResult: without a secure lock no screen appears
        // and no result comes.
        BiometricHelper.getInstance().authenticateForResult(activity, requestCode);
    }
}
