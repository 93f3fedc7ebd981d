/*
 * Checks for the device lock and asks for it on behalf of the account lock. The stored setting and
 * the device's secure state must agree before the lock counts, and the two prompt methods report
 * to a callback or to onActivityResult. One shared instance holds no state.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

/** The device lock (PIN, pattern, fingerprint) that guards switching an account on. */
public class BiometricHelper {
    private static final BiometricHelper INSTANCE = new BiometricHelper();

    public static BiometricHelper getInstance() {
        return INSTANCE;
    }

    /** Whether the user asked the library to check the device lock, and the device has one. */
    public boolean isDeviceLockEnabled(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Both must hold, so a stored setting alone does not count once the user removes the
        // device's PIN or pattern.
        return AppStorage.AppPrefs.getSharedPreferences(context).getBoolean(DeviceLockHelper.ACCOUNT_LOCK, false)
                && keyguard != null && keyguard.isDeviceSecure();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void authenticate(Activity activity, BiometricPrompt.AuthenticationCallback callback) {
        new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(StringResources.device_lock_title))
                .setDeviceCredentialAllowed(true)
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), callback);
    }

    /** Before Q: the system's confirm-credential screen, its result to the request code. */
    public void authenticateForResult(Activity activity, int requestCode) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(activity.getString(StringResources.device_lock_title), null);
        // The system gives no intent when the device has no secure lock; then nothing is shown and
        // no result arrives.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
