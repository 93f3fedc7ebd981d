package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** The device lock (PIN, pattern, password, fingerprint) that guards the account's pages. */
public class DeviceLockHelper {
    private static final DeviceLockHelper INSTANCE = new DeviceLockHelper();

    public static DeviceLockHelper getInstance() {
        return INSTANCE;
    }

    /** Whether the device has a lock that can confirm the user. */
    public boolean isDeviceLockAvailable(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Whether the user asked that choosing an account confirms the device lock (and the device has one). */
    public boolean isAccountLockEnabled(Context context) {
        return BiometricHelper.getInstance().isDeviceLockEnabled(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void authenticate(Activity activity, BiometricPrompt.AuthenticationCallback callback) {
        BiometricHelper.getInstance().authenticate(activity, callback);
    }

    /** Before Q: the system's confirm-credential screen, its result to the request code. */
    public void startLegacyAuth(Activity activity, int requestCode) {
        BiometricHelper.getInstance().authenticateForResult(activity, requestCode);
    }
}
