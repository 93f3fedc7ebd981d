/*
 * Covers the app while it is locked and clears the lock once the user passes a biometric or
 * device-credential check. On creation it shows the lock messages with the app's label and,
 * outside multi-window mode, starts one authentication if the app is locked and none is pending;
 * waitingForCredential carries that state across recreation. Both success paths log the event,
 * clear the flag, unlock through DeviceLockHelper and close the screen. Back shows a toast while
 * the app is still locked, and onResume closes the screen once the lock has been cleared.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

public class AppLockActivity extends BaseActivity {
    private DeviceLockHelper lockManager;
    // This is used to debounce the requestAuthorization method to protect
    // us from showing multiple BiometricPrompt instances.
    private boolean waitingForCredential = false;

    @VisibleForTesting
    OnBackPressedCallback backPressedCallback;

    /**
     * The unlock button starts authentication directly, without checking waitingForCredential.
     */
    private void onUnlockClick(View view) {
        authenticate();
    }

    private void showToast() {
        Toast.makeText(this, StringResources.phoenix_app_lock_toast, Toast.LENGTH_SHORT).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                Telemetry.getInstance().logEvent("phnx_app_lock_resolved", null);
                waitingForCredential = false;
                DeviceLockHelper.getInstance().setAppLocked(getApplicationContext(), false);
                finish();
            }
        };
    }

    @VisibleForTesting
    void authenticate() {
        // If this codename check fails, the legacy credential screen is started with request code
        // 100, which onActivityResult handles.
        if (Build.VERSION.CODENAME.equals("Q")) {
            lockManager.authenticate(this,
                    createBiometricCallback());
        } else {
            lockManager.startLegacyAuth(this, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the app locked and this screen open; the unlock button can start
        // the check again.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // User successfully authenticated, so proceed.
            Telemetry.getInstance().logEvent("phnx_app_lock_resolved", null);
            waitingForCredential = false;
            DeviceLockHelper.getInstance().setAppLocked(getApplicationContext(), false);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The flag is restored before the auto-prompt check below so a recreated screen does
            // not start a second prompt.
            waitingForCredential = savedInstanceState.getBoolean(WAITING_FOR_CREDENTIAL);
        }

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.phoenix_app_lock_activity);

        lockManager = DeviceLockHelper.getInstance();
        final CharSequence appLabel = SessionStore.getAppLabel(this);
        final String message = getString(StringResources.phoenix_app_lock_title, appLabel);
        TextView primary_message = findViewById(ViewIds.primary_message);
        final String messageDetail = getString(StringResources.phoenix_app_lock_message, appLabel);
        TextView secondary_message = findViewById(ViewIds.secondary_message);

        primary_message.setText(message);
        secondary_message.setText(messageDetail);

        findViewById(ViewIds.button_unlock).setOnClickListener(view -> onUnlockClick(view));

        // Enabled from creation so system back cannot leave this screen while the app is locked.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (lockManager.isAppLocked(AppLockActivity.this)) {
                    showToast();
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // In multi-window mode no prompt starts automatically; the user has to press the unlock
        // button.
        if (isInMultiWindowMode()) {
            return;
        }

        // Guard with waitingForCredential so that only one credential prompt is started;
        // the flag is cleared once the user has unlocked.
        if (lockManager.isAppLocked(this) && !waitingForCredential) {
            waitingForCredential = true;
            authenticate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close this screen once the app is no longer locked
        if (!lockManager.isAppLocked(this)) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated screen knows a credential prompt is already pending.
        outState.putBoolean(WAITING_FOR_CREDENTIAL, waitingForCredential);
    }

    private static final String WAITING_FOR_CREDENTIAL = "is_waiting_for_credential";
}
