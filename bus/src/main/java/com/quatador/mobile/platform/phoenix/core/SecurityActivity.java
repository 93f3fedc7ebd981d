/*
 * Shows the account-lock and app-lock switches and the app-lock timeout choice, all read from and
 * written to the shared DeviceLockHelper. Turning a lock on is stored at once. Turning one off
 * first runs startLegacyAuth with a request code, and onActivityResult then clears the lock on
 * RESULT_OK or writes it back as on otherwise. onResume runs after any such result, so it reloads
 * the switches from the helper. When locks are supported but no device lock is available, onResume
 * resets every setting and disables the controls.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

public class SecurityActivity extends BaseActivity {
    DeviceLockHelper securityManager;
    Toolbar toolbar;
    SwitchCompat accountLockSwitch, appLockSwitch;
    LinearLayout appLockTimeoutLayout;
    RadioGroup timeoutGroup;

    /**
     * Request codes passed to startLegacyAuth; onActivityResult uses them to tell which lock the
     * authentication was for.
     */
    private static final int ACCOUNT_LOCK_REQUEST = 123;
    private static final int APP_LOCK_REQUEST = 234;

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);
    }

    /**
     * Runs from the switch's click listener after the switch has already toggled, so isChecked is
     * the state the user asked for. If locks are unsupported, the dialog is shown and the switch
     * is forced off with nothing stored.
     */
    public void toggleAccountLock(SwitchCompat switchCompat) {
        if (!securityManager.isLockSupported(this)) {
            DialogUtils.showUnsupportedDialog(this);
            switchCompat.setChecked(false);
            return;
        }
        final boolean isCurrentlyChecked = switchCompat.isChecked();
        if (!isCurrentlyChecked) {
            // Turning the lock off is stored only after authentication; until onActivityResult
            // runs, the stored setting is unchanged.
            securityManager.startLegacyAuth(this, ACCOUNT_LOCK_REQUEST);
        } else {
            // Turn lock on
            Telemetry.getInstance().logEvent("phnx_account_lock_on", null);
            securityManager.setAccountLock(this, true);
        }
    }

    public void toggleAppLock(SwitchCompat switchCompat) {
        if (!securityManager.isLockSupported(this)) {
            DialogUtils.showUnsupportedDialog(this);
            switchCompat.setChecked(false);
            return;
        }
        final boolean isCurrentlyChecked = switchCompat.isChecked();
        if (!isCurrentlyChecked) {
            securityManager.startLegacyAuth(this, APP_LOCK_REQUEST);
        } else {
            // Turn lock on
            Telemetry.getInstance().logEvent("phnx_app_lock_on", null);
            securityManager.setAppLock(this, true);
            // Shows the timeout choices now that the app lock is on, with the stored timeout
            // selected.
            updateTimeoutVisibility();
        }
    }

    /**
     * Maps the checked radio button id to a LockTimeout and stores its length in milliseconds.
     */
    public void applyTimeout(int checkedId) {
        LockTimeout timeout = LockTimeout.fromId(checkedId);
        securityManager.setTimeout(this, timeout.getMillis());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the two lock request codes are handled; a result for any other code changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACCOUNT_LOCK_REQUEST) {
                Telemetry.getInstance().logEvent("phnx_account_lock_off", null);
                securityManager.setAccountLock(this, false);
            } else if (requestCode == APP_LOCK_REQUEST) {
                Telemetry.getInstance().logEvent("phnx_app_lock_off", null);
                securityManager.setAppLock(this, false);
            }
        } else {
            // re-enable the lock if authentication fails
            if (requestCode == ACCOUNT_LOCK_REQUEST) {
                securityManager.setAccountLock(this, true);
            } else if (requestCode == APP_LOCK_REQUEST) {
                securityManager.setAppLock(this, true);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        securityManager = DeviceLockHelper.getInstance();
        setContentView(LayoutIds.security);
        toolbar = findViewById(SecurityViewIds.toolbar);
        setupToolbar();
        accountLockSwitch = findViewById(SecurityViewIds.accountLockSwitch);
        accountLockSwitch.setOnClickListener(this::onAccountLockClicked);
        appLockSwitch = findViewById(SecurityViewIds.appLockSwitch);
        appLockSwitch.setOnClickListener(this::onAppLockClicked);
        appLockTimeoutLayout = findViewById(SecurityViewIds.appLockTimeoutLayout);
        timeoutGroup = findViewById(SecurityViewIds.timeoutGroup);
        timeoutGroup.setOnCheckedChangeListener(this::onTimeoutSelected);
        Telemetry.getInstance().logEvent("phnx_sec_settings_shown", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When isLockSupported is true but isDeviceLockAvailable is false, both locks and the
        // lock-enabled flag are cleared, the timeout goes back to ONE_MINUTE, and every control is
        // disabled or hidden.
        if (securityManager.isLockSupported(this) && !securityManager.isDeviceLockAvailable(this)) {
            securityManager.setAccountLock(this, false);
            securityManager.setAppLock(this, false);
            securityManager.setLockEnabled(this, false);
            securityManager.setTimeout(this, LockTimeout.ONE_MINUTE.getMillis());
            accountLockSwitch.setEnabled(false);
            appLockSwitch.setEnabled(false);
            appLockTimeoutLayout.setVisibility(View.GONE);
            timeoutGroup.setVisibility(View.GONE);
        } else {
            // Otherwise the switches mirror the stored settings. This also turns a switch back on
            // after a failed authentication, since onActivityResult only rewrote the stored value.
            accountLockSwitch.setEnabled(true);
            appLockSwitch.setEnabled(true);
            timeoutGroup.setVisibility(View.VISIBLE);
            accountLockSwitch.setChecked(securityManager.isAccountLocked(this));
            appLockSwitch.setChecked(securityManager.isAppLocked(this));
            updateTimeoutVisibility();
        }
    }

    @VisibleForTesting
    void updateTimeoutVisibility() {
        // Reads the switch, not the helper, so the switch must already hold the desired state when
        // this runs.
        if (appLockSwitch.isChecked()) {
            appLockTimeoutLayout.setVisibility(View.VISIBLE);
            long millis = securityManager.getTimeout(this);
            int timeoutToSelect = LockTimeout.fromMillis(millis).getId();
            // If this changes the checked button, onTimeoutSelected fires and stores that option's
            // millis back through applyTimeout.
            timeoutGroup.check(timeoutToSelect);
        } else {
            appLockTimeoutLayout.setVisibility(View.GONE);
        }
    }

    private void onNavigateUpClicked(View v) {
        finish();
    }

    private void onAccountLockClicked(View v) {
        toggleAccountLock((SwitchCompat) v);
    }

    private void onAppLockClicked(View v) {
        toggleAppLock((SwitchCompat) v);
    }

    private void onTimeoutSelected(RadioGroup group, int checkedId) {
        applyTimeout(checkedId);
    }
}
