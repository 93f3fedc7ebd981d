/*
 * Shows the accounts on the device and lets the user switch each one on or off, remove accounts in
 * edit mode, and add accounts through sign-in. The activity must be started with the launch-gate
 * extra set to true; otherwise onCreate throws. Switching off and removal run on
 * BackgroundExecutor with an AccountOperationCallback. That callback can ask for confirmation
 * through a retry dialog and posts its UI work back with runOnUiThread. Added and removed
 * usernames are kept in two lists that never share a name and survive recreation through the saved
 * bundle. AccountsViewModel holds the changed flag and an optional ResultReceiver, and finish()
 * returns both lists to the caller when anything changed.
 */
package com.quatador.mobile.platform.phoenix.core;

import executor.BackgroundExecutor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatador.mobile.platform.phoenix.delight.DelightEvent;
import com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ManageAccountsActivity manages list of accounts active on device.
 * It provides a list to toggle accounts on and off.
 */

public class ManageAccountsActivity extends BaseActivity implements AccountsAdapter.AccountsAdapterListener, DialogInterface.OnDismissListener {

    /**
     * LAUNCH_GATE is the intent extra that must be true, and onSaveInstanceState writes it as true
     * so a recreated instance passes the same check; the two list keys are also reused as result
     * extras in finish().
     */
    private static final String KEY_TOGGLED_ACCOUNT_POSITION = "internal_toggled_account_position";
    private static final String REMOVED_ACCOUNTS_LIST = "removed_accounts_list";
    private static final String ADDED_ACCOUNTS_LIST = "added_accounts_list";
    private static final String LAUNCH_GATE = "internal_launch_gate";

    AccountsAdapter adapter;
    AccountStore accountRepository;
    OnboardingTip tooltipHelper;
    Toolbar toolbar;
    protected MenuItem editMenuItem;
    /**
     * Adapter position of the last account the user switched; it is saved in the bundle so a
     * device-lock result that arrives after recreation can still look up the account.
     */
    int toggledAccountPosition;
    /** Whether the user is in edit mode */
    private boolean editMode;

    /**
     * Usernames removed during this visit; markAccountAdded and markAccountRemoved keep this list
     * and addedAccounts free of duplicates and free of any name in common.
     */
    ArrayList<String> removedAccounts;
    ArrayList<String> addedAccounts;

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes; its fields are not
     * written to the saved bundle.
     */
    AccountsViewModel viewModel;

    /**
     * Created on the first showProgressDialog call and reused afterwards.
     */
    Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isOpenedFromIntent = false;

        // On recreation the gate and the lists come from the saved bundle; a missing list becomes
        // an empty one, so later contains and add calls never meet null.
        if (savedInstanceState != null) {
            isOpenedFromIntent = savedInstanceState.getBoolean(LAUNCH_GATE);
            toggledAccountPosition = savedInstanceState.getInt(KEY_TOGGLED_ACCOUNT_POSITION);
            removedAccounts = savedInstanceState.getStringArrayList(REMOVED_ACCOUNTS_LIST);
            addedAccounts = savedInstanceState.getStringArrayList(ADDED_ACCOUNTS_LIST);

            if (removedAccounts == null) {
                removedAccounts = new ArrayList<>();
            }

            if (addedAccounts == null) {
                addedAccounts = new ArrayList<>();
            }

        } else {
            // On a fresh launch the gate defaults to false, so an intent without the extra ends in
            // the exception below.
            isOpenedFromIntent = getIntent().getBooleanExtra(LAUNCH_GATE, false);
            removedAccounts = new ArrayList<>();
            addedAccounts = new ArrayList<>();
        }

        if (!isOpenedFromIntent) {
            throw new UnsupportedOperationException("Please initialize ManageAccountsActivity via IntentBuilder.ManageAccountsActivity");
        }

        Telemetry.getInstance().logEvent("phnx_manage_accounts_start", null);
        setContentView(LayoutIds.manage_accounts_activity);
        // The dismiss flag and the receiver are read from the intent again on every onCreate,
        // including recreation, because the activity keeps its launching intent.
        viewModel = new ViewModelProvider(this).get(AccountsViewModel.class);

        viewModel.setDismissWhenAdded(getIntent().getBooleanExtra("dismiss_when_new_account_added", false));
        viewModel.setResultReceiver(getIntent().getParcelableExtra("com.quatador.mobile.platform.phoenix.core.ManageAccountsActivity.RESULT_RECEIVER_EXTRA"));
        toolbar = findViewById(ViewIds.toolbar);
        setupToolbar();
        // accountRepository must be set before setupRecyclerView, because the adapter is built
        // from it.
        accountRepository = AccountManager.getInstance(this);
        // Created here because onStart and onStop both use it.
        tooltipHelper = new OnboardingTip(this);
        RecyclerView recyclerView = findViewById(ViewIds.account_list);
        setupRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.manage_accounts_menu, menu);
        // enterEditMode and exitEditMode set this item's title, so they rely on the menu having
        // been created first.
        editMenuItem = menu.findItem(ViewIds.edit_accounts);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemId = item.getItemId();
        if (menuItemId == ViewIds.edit_accounts) {
            if (!editMode) {
                enterEditMode();
            } else {
                exitEditMode();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The onboarding dialog reports its dismissal here, so the edit tooltip appears only after
        // onboarding closes and the two do not overlap.
        showEditTooltip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on every return to the screen, for example after sign-in or the profile
        // screen, and then redraws every row.
        refreshAccounts();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TOGGLED_ACCOUNT_POSITION, toggledAccountPosition);
        outState.putStringArrayList(REMOVED_ACCOUNTS_LIST, removedAccounts);
        outState.putStringArrayList(ADDED_ACCOUNTS_LIST, addedAccounts);
        // Always true, so the gate check in onCreate succeeds when the activity is recreated from
        // this bundle.
        outState.putBoolean(LAUNCH_GATE, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // showOnboardingDialog clears the preference, so onboarding appears on the first start
        // only and later starts show the edit tooltip.
        if (shouldShowOnboarding()) {
            showOnboardingDialog();
        } else {
            showEditTooltip();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the progress dialog and tooltip whenever the activity stops; a background
        // operation that finishes later calls dismissProgressDialog again, which does nothing when
        // the dialog is not showing.
        dismissProgressDialog();
        tooltipHelper.dismiss();
    }

    /**
     * When a toggle is seen to be ON, sign the account out, asking the user for confirmation
     * when that is required.
     * When a toggle is seen to be OFF, ask for the device lock if it is enabled, else refresh
     * the session to bring the account from OFF to ON and refresh the display UI.
     *
     * @param position position of account selected
     * @param account account selected/toggled
     */
    @Override
    public void onAccountSelected(int position, final Account account, Runnable enableToggle) {
        // The changed flag is set before the outcome is known, so finish() reports a change even
        // if this switch later fails or is cancelled.
        viewModel.setAccountChanged(true);
        toggledAccountPosition = position;
        // A signed-in, active account is switched off and gets enableToggle; any other account is
        // switched on, first through the device lock when one is set.
        if (((AccountBase) account).isLoggedIn() && account.isActive()) {
            confirmThenRun(account, enableToggle);
        } else {
            if (BiometricHelper.getInstance().isDeviceLockEnabled(this)) {
                // The outcome arrives later in onDeviceLockResult, which finds the account again
                // through toggledAccountPosition.
                requestDeviceLock(BiometricHelper.getInstance());
            } else {
                verifyAndRefresh(account);
            }
        }
    }

    @Override
    public void onDone() {
        viewModel.setAccountChanged(true);
        finish();
    }

    /**
     * Get called when user selects add account in the bottom of accounts lists.
     */
    @Override
    public void onAddAccountRequested() {
        startSignIn(null);
    }

    /**
     * Get called when user selects remove on a account
     *
     * @param position position of the account removed
     * @param account  the account removed.
     */
    @Override
    public void onRemoveAccount(final int position, final Account account) {
        // Removal needs the network, so without it only an alert is shown and no confirmation
        // dialog opens.
        if (!AccountNetworkApi.isNetworkAvailable(this)) {
            DialogUtils.showAlertDialog(this, getString(StringResources.remove_account_no_network));
            return;
        }
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_start", null);
        Dialog dialog = new Dialog(this);

        DialogUtils.setupTwoButtonDialog(dialog
                , getString(StringResources.remove_account_title)
                , Html.fromHtml(getString(StringResources.remove_account_message, TextUtils.htmlEncode(account.getUserName())))
                , getString(StringResources.remove_account_button)
                , v -> onRemoveConfirmed(position, account, dialog, v)
                , getString(StringResources.cancel)
                , v -> onRemoveCancelled(dialog, v)
        );

        showDialogSafely(dialog);
    }

    private void onRemoveConfirmed(int position, Account account, Dialog dialog, View v) {
        removeAccount(position, account, dialog);
    }

    private static void onRemoveCancelled(Dialog dialog, View v) {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_cancel", null);
        dialog.dismiss();
    }

    private void removeAccount(int position, Account account, Dialog dialog) {
        // The confirmation dialog is closed first; the progress dialog then stays up until the
        // callback finishes or the user cancels the retry.
        dialog.dismiss();
        String username = account.getUserName();
        // Read before the background removal starts, so it reflects the account as it was when the
        // user confirmed; only signed-in accounts are later recorded as removed.
        boolean wasLoggedIn = ((AccountBase) account).isLoggedIn();
        AccountOperationCallback callback = new AccountOperationCallback() {
            @Override
            public void onConfirmationRequired(Runnable retryCallback) {
                // Removal runs on BackgroundExecutor, so this callback may arrive off the UI
                // thread and posts the dialog instead of showing it directly.
                runOnUiThread(() -> showRetryDialog(retryCallback));
            }

            private void showRetryDialog(Runnable retryCallback) {
                Dialog retryDialog = new Dialog(ManageAccountsActivity.this);
                DialogUtils.setupTwoButtonDialog(retryDialog
                        , getString(StringResources.remove_account_title)
                        , getString(StringResources.account_action_confirmation_message)
                        , getResources().getString(StringResources.remove_account_button)
                        , v -> onRetryConfirmed(retryDialog, retryCallback, v)
                        , getString(StringResources.cancel)
                        , v -> onRetryCancelled(retryDialog, v)
                );
                // The dialog cannot be dismissed by back or an outside tap, so it closes only
                // through one of its two buttons, and each button path settles the progress
                // dialog.
                retryDialog.setCancelable(false);
                retryDialog.setCanceledOnTouchOutside(false);
                retryDialog.show();
            }

            private void onRetryConfirmed(Dialog retryDialog, Runnable retryCallback, View v) {
                retryDialog.dismiss();
                // The retry callback runs the operation again while the progress dialog is still
                // showing.
                retryCallback.run();
            }

            private void onRetryCancelled(Dialog retryDialog, View v) {
                retryDialog.dismiss();
                // Cancelling leaves the account on the device and only clears the progress dialog.
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                // The UI update is posted to the main thread, while telemetry is logged on
                // whatever thread called onComplete.
                runOnUiThread(() -> onAccountRemoved(wasLoggedIn, username, position));
                Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_remove_success", null);
            }

            private void onAccountRemoved(boolean markRemoved, String removedUsername, int removedPosition) {
                dismissProgressDialog();
                viewModel.setAccountChanged(true);
                if (markRemoved) {
                    markAccountRemoved(removedUsername);
                }
                // The adapter row is removed only while the activity is still active.
                if (!isFinishing()) {
                    adapter.removeItem(removedPosition);
                }
                // Clears the current account if it was the removed one, forces a SessionStore
                // update and reloads the list.
                refreshForAccount(removedUsername, getApplicationContext(), true);
            }
        };
        // The progress dialog appears before the background work starts, so it is already showing
        // if a retry dialog is needed.
        showProgressDialog();
        BackgroundExecutor.get().execute(() -> removeAccountWithCallback(account, callback));
    }

    private void removeAccountWithCallback(Account account, AccountOperationCallback callback) {
        // Both result codes go to the ResultReceiver, if there is one, before removal begins,
        // whatever the removal's outcome.
        sendResult(9003, account.getUserName());
        sendResult(9004, account.getUserName());
        ((AccountBase) account).removeFromDevice(this, callback);
    }

    private void showDialogSafely(Dialog dialog) {
        // Does nothing for a null dialog or one already showing, so a repeated call cannot show it
        // twice.
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Shows the onboarding dialog fragment for Manage Accounts Activity.
     */
    private void showOnboardingDialog() {
        OnboardingDialogFragment onboardingDialogFragment = createOnboardingDialog();
        onboardingDialogFragment.setDismissListener(this);
        onboardingDialogFragment.show(getSupportFragmentManager(), "");
        // The preference is written as soon as the dialog is shown, so onboarding appears only
        // once, however it is closed.
        getSharedPreferences("phoenix_preferences", MODE_PRIVATE)
                .edit().putBoolean("show_manage_accounts_onboarding", false).apply();
    }

    /**
     * Overridable factory, so a subclass can supply a different dialog instance.
     */
    protected OnboardingDialogFragment createOnboardingDialog() {
        return new OnboardingDialogFragment();
    }

    @VisibleForTesting
    void verifyAndRefresh(Account account) {
        // Switches the account on. On success it records the account as added, starts a
        // verification, sends code 9002 and refreshes the UI. On a network error it shows an
        // alert; on any other error it offers a new sign-in.
        showProgressDialog();

        ((AccountBase) account).toggleOn(this, new AccountSwitchCallback() {
            @Override
            public void onSuccess() {
                // The added list is updated before result 9002 is sent and before the UI refresh
                // is posted.
                markAccountAdded(account.getUserName());
                verifyAccount((AccountBase) account);
                sendResult(9002, account.getUserName());
                runOnUiThread(() -> onSwitchSuccess(account));
            }

            private void onSwitchSuccess(Account account) {
                dismissProgressDialog();
                updateAccountState(getApplicationContext(), true);
                refreshAccounts();
                showDelightPrompt((AccountBase) account);
            }

            @Override
            public void onError(AccountSwitchCallback.AccountSwitchError error) {
                runOnUiThread(() -> showSwitchError(error, account));
            }

            private void showSwitchError(AccountSwitchCallback.AccountSwitchError error, Account account) {
                dismissProgressDialog();
                // Both branches reload the list, so the switch shows the account's real state
                // after the failure.
                if (error == AccountSwitchCallback.AccountSwitchError.NETWORK_ERROR) {
                    refreshAccounts();
                    DialogUtils.showAlertDialog(ManageAccountsActivity.this
                            , getString(StringResources.account_error));
                } else {
                    refreshAccounts();
                    showConfirmSignOutDialog(account.getUserName());
                }
            }
        });
    }

    private void verifyAccount(AccountBase account) {
        // Verification runs after the switch has succeeded; a success reloads the list once more,
        // and an error leaves the list as onSwitchSuccess set it.
        account.verify(this, new AccountSignInCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> refreshAccountsOnUi());
            }

            private void refreshAccountsOnUi() {
                refreshAccounts();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // errors are ignored here
            }
        });
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // The title is hidden and the up arrow shown; tapping the arrow calls finish(), which
        // attaches the change result.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
    }

    private void onNavigateUp(View v) {
        finish();
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The QR flag is read once, when the adapter is created.
        adapter = new AccountsAdapter(this, accountRepository, shouldUseQrScanning());

        recyclerView.setAdapter(adapter);
        // setHasFixedSize tells RecyclerView that content changes do not change the list view's
        // own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    boolean shouldUseQrScanning() {
        return ExperimentFlags.getInstance(this).isEnabled(ExperimentFlags.ExperimentFlag.QR_SCANNING);
    }

    /**
     * Returns false for a null or empty name; otherwise it compares with the stored current
     * account, so a missing current account also yields false.
     */
    boolean isCurrentAccount(Context context, String username) {
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        String loggedInAccount = CurrentAccount.get(context);
        return username.equals(loggedInAccount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9000 is the request code used by startSignIn; 10000 is the device-lock request used
        // below Android Q. Any other code goes to the base class.
        if (requestCode == 9000) {
            handleSignInResult(resultCode, data);
        } else if (requestCode == 10000) {
            onDeviceLockResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            viewModel.setAccountChanged(true);
            // RESULT_OK is handled as if data is present; a null username skips the bookkeeping
            // but still logs success and may finish.
            String username = data.getStringExtra("username");
            if (username != null) {
                markAccountAdded(username);
                refreshAccounts();
                sendResult(9002, data.getStringExtra("username"));
                // A successful sign-in from this screen makes the new account the current one.
                CurrentAccount.set(getApplicationContext(), username);
            }
            Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_success", null);
            if (viewModel.isDismissWhenAdded()) {
                finish();
            }
        } else if (resultCode == RESULT_CANCELED) {
            Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_cancel", null);
            // A cancelled sign-in with no accounts left closes the screen and still reports a
            // change; for example, the user removes the last account, taps add, then cancels.
            if (adapter.getAccountCount() == 0) {
                viewModel.setAccountChanged(true);
                finish();
            }
        } else if (resultCode == 9001) {
            // Code 9001 from sign-in is only logged, and the screen stays open.
            Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_error", null);
        }
    }

    private void requestDeviceLock(BiometricHelper biometricHelper) {
        // On Q and above the prompt reports through the callback in this activity; older versions
        // go through onActivityResult with code 10000. Both paths end in onDeviceLockResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            biometricHelper.authenticate(this, createBiometricCallback());
        } else {
            biometricHelper.authenticateForResult(this, 10000);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors and failed attempts are both treated as cancelled, so the account is not
                // switched on.
                onDeviceLockResult(RESULT_CANCELED);
            }

            @Override
            public void onAuthenticationFailed() {
                onDeviceLockResult(RESULT_CANCELED);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                onDeviceLockResult(RESULT_OK);
            }
        };
    }

    @VisibleForTesting
    void onDeviceLockResult(int resultCode) {
        String key;
        if (resultCode == RESULT_OK) {
            viewModel.setAccountChanged(true);
            // Looks up the account by the stored position, which assumes the list order has not
            // changed since the toggle.
            Account account = adapter.getAccount(toggledAccountPosition);
            verifyAndRefresh(account);
            key = "phnx_manage_accounts_device_lock_result_ok";
        } else {
            key = "phnx_manage_accounts_device_lock_result_not_ok";
        }

        Telemetry.getInstance().logEvent(key, null);
    }

    @VisibleForTesting
    void confirmThenRun(final Account account, final Runnable enableToggle) {
        // Offline, the list is reloaded so the switch returns to on, and nothing is sent to the
        // ResultReceiver.
        if (!AccountNetworkApi.isNetworkAvailable(this)) {
            DialogUtils.showAlertDialog(this, getString(StringResources.toggle_account_no_network));
            refreshAccounts();
        } else {
            showProgressDialog();
            AccountOperationCallback callback = new AccountOperationCallback() {
                @Override
                public void onConfirmationRequired(Runnable retryCallback) {
                    runOnUiThread(() -> showRetryDialog(retryCallback));
                }

                private void showRetryDialog(Runnable retryCallback) {
                    Dialog dialog = new Dialog(ManageAccountsActivity.this);
                    DialogUtils.setupTwoButtonDialog(dialog
                            , getString(StringResources.toggle_off_title)
                            , getString(StringResources.account_action_confirmation_message)
                            , getResources().getString(StringResources.toggle_off_button)
                            , v -> onRetryConfirmed(dialog, retryCallback, v)
                            , getString(StringResources.cancel)
                            , v -> onRetryCancelled(dialog, v)
                    );
                    // Cannot be dismissed by back or an outside tap, so the user must either retry
                    // or cancel.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }

                private void onRetryConfirmed(Dialog dialog, Runnable retryCallback, View v) {
                    dialog.dismiss();
                    retryCallback.run();
                }

                private void onRetryCancelled(Dialog dialog,View v) {
                    dialog.dismiss();
                    dismissProgressDialog();
                    // Cancelling reloads the list so the switch shows the account as still on.
                    refreshAccounts();
                }

                @Override
                public void onComplete() {
                    runOnUiThread(() -> {
                    dismissProgressDialog();
                    // This path runs only for accounts that were signed in, so the account is
                    // always recorded as removed.
                    markAccountRemoved(account.getUserName());
                    // enableToggle runs only after switching off has completed, on the UI thread.
                    enableToggle.run();
                    refreshForAccount(account.getUserName(), getApplicationContext(), true);
                    });
                }
            };
            BackgroundExecutor.get().execute(() -> removeAccountQuietly(account, callback));
        }
    }

    private void removeAccountQuietly(Account account, AccountOperationCallback callback) {
        sendResult(9003, account.getUserName());
        sendResult(9004, account.getUserName());
        ((AccountBase) account).toggleOff(this, callback, Boolean.FALSE);
    }

    /**
     *
     * @param operation result operation we will send.
     * @param username account name of the result.
     */
    void sendResult(int operation, String username) {
        // Does nothing when no receiver was passed in; the bundle carries only the username.
        if (viewModel.getResultReceiver() != null) {
            Bundle resultData = new Bundle();
            resultData.putString("username", username);
            viewModel.getResultReceiver().send(operation, resultData);
        }
    }

    void updateAccountState(final Context context, final boolean force) {
        SessionStore.update(context, force);
    }

    void refreshForAccount(String accountId, final Context context, final boolean force) {
        // Posts the work to the UI thread, so callers on any thread can use it.
        runOnUiThread(() -> refreshAfterAccountChange(context, accountId, force));
    }

    private void refreshAfterAccountChange(Context context, String accountId, boolean force) {
        // If account removed is current account, update SessionStore
        if (isCurrentAccount(context, accountId)) {
            // If the affected account was the current one, the current-account setting is cleared
            // before the session store update.
            CurrentAccount.set(getApplicationContext(), null);
        }
        updateAccountState(getApplicationContext(), force);
        refreshAccounts();
    }

    protected void showProgressDialog() {
        // Does nothing once the activity is finishing; otherwise it builds the dialog on the first
        // call and shows the same instance afterwards.
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(ManageAccountsActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                progressDialog.show();
            }
        }
    }

    protected void dismissProgressDialog() {
        // Closes the dialog only if it exists, is showing and the activity is not finishing, so
        // extra calls are harmless.
        if (!isFinishing()
                && progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onQrSignInRequested() {
        startActivity(new QrSignInIntentBuilder().build(this));
    }

    @Override
    public void openAccountSettings(Account account) {
        ProfileIntentBuilder builder = new ProfileIntentBuilder(account.getUserName());
        Intent intent = builder.build(this);
        startActivity(intent);
    }

    void startSignIn(@Nullable String account) {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_sign_in_start", null);
        SignInIntentBuilder builder = new SignInIntentBuilder();
        // A username pre-fills sign-in when the user signs an existing account in again; null
        // starts a blank sign-in.
        if (account != null) {
            builder.setUsername(account);
        }
        final Intent signInIntent = builder.build(ManageAccountsActivity.this);
        signInIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "manage_accounts");
        // The result returns to onActivityResult under request code 9000.
        startActivityForResult(signInIntent, 9000);
    }

    @VisibleForTesting
    void showConfirmSignOutDialog(String username) {
        Dialog dialog = new Dialog(this);
        DialogUtils.setupTwoButtonDialog(dialog
                , getString(StringResources.account_error)
                , getString(StringResources.sign_in_again_message)
                , getString(StringResources.sign_in_again_button)
                , v -> onSignInAgainClicked(dialog, username, v)
                , getString(StringResources.cancel)
                , v -> onSignInAgainCancelled(dialog, v)
        );
        // Unlike the retry dialogs this one can be dismissed freely, since closing it only skips
        // the new sign-in.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onSignInAgainClicked(Dialog dialog, String username, View v) {
        dialog.dismiss();
        startSignIn(username);
    }

    private static void onSignInAgainCancelled(Dialog dialog, View v) {
        dialog.dismiss();
    }

    void exitEditMode() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_end", null);
        editMode = false;
        // The up arrow is hidden while editing, so the user leaves edit mode through the Done menu
        // item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editMenuItem.setTitle(getString(StringResources.edit));
        adapter.disableEditMode();
    }

    void enterEditMode() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_edit_accounts_start", null);
        editMode = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        editMenuItem.setTitle(getString(StringResources.done));
        adapter.enableEditMode();
        tooltipHelper.dismiss();
    }

    void showEditTooltip() {
        // The tooltip is anchored to the toolbar and stays for a duration read from resources.
        tooltipHelper.show(toolbar,
                "Edit", Html.fromHtml(getResources().getString(StringResources.edit_accounts_tooltip)),
                getResources().getInteger(IntegerIds.edit_tooltip_duration)
        );
    }

    @Override
    public void showError(String error) {
        DialogUtils.showErrorDialog(this, error);
    }

    @Override
    public void finish() {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_end", null);

        // With no change recorded, no result is set, so the caller gets Android's default
        // RESULT_CANCELED.
        if (viewModel.isAccountChanged()) {
            // If user make any account change, we'll mark addedAccounts and removedAccounts in intent call flow
            Intent intent = new Intent();
            intent.putExtra("account_change_result", 1);
            intent.putStringArrayListExtra(REMOVED_ACCOUNTS_LIST, removedAccounts);
            intent.putStringArrayListExtra(ADDED_ACCOUNTS_LIST, addedAccounts);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    boolean shouldShowOnboarding() {
        // Defaults to true, so the first visit shows onboarding.
        return getSharedPreferences("phoenix_preferences", MODE_PRIVATE)
                .getBoolean("show_manage_accounts_onboarding", true);
    }

    void showDelightPrompt(AccountBase account) {
        // The delight module is optional; when its class is absent the method returns before any
        // delight type is used.
        if (!Util.ClassPresenceCheck.isClassAvailable("com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder")) {
            return;
        }

        final Intent delightIntent = createDelightIntent();
        // A null intent from the builder means there is nothing to show.
        if (delightIntent == null) {
            return;
        }

        /*
            when toggled on, this check will be true since its not yet marked as being displayed.
            mark it as displayed even before showing the delight
         */
        if (account.shouldShowDelight(DelightEvent.ACCOUNT_TOGGLE_ON.toString())) {
            final Map<String, Object> telemetryMapData = new HashMap<>();
            telemetryMapData.put("p_delight_type", DelightEvent.ACCOUNT_TOGGLE_ON.toString());
            Telemetry.getInstance().logEvent("phnx_delight_present", telemetryMapData);
            // The flag is cleared before the activity starts, so each account sees this prompt at
            // most once.
            account.setShouldShowDelight(DelightEvent.ACCOUNT_TOGGLE_ON.toString(), false);

            startActivity(delightIntent);
        }
    }

    Intent createDelightIntent() {
        final DelightIntentBuilder builder = new DelightIntentBuilder();
        return builder.build(this, DelightEvent.ACCOUNT_TOGGLE_ON);
    }

    void markAccountAdded(String addedAccount) {
        // Example: removing A and then adding it back turns removed [A], added [] into removed [],
        // added [A]; markAccountRemoved does the reverse.
        if (removedAccounts.contains(addedAccount)) {
            removedAccounts.remove(addedAccount);
        }

        if (!addedAccounts.contains(addedAccount)) {
            addedAccounts.add(addedAccount);
        }
    }

    void markAccountRemoved(String removedAccount) {
        if (addedAccounts.contains(removedAccount)) {
            addedAccounts.remove(removedAccount);
        }

        if (!removedAccounts.contains(removedAccount)) {
            removedAccounts.add(removedAccount);
        }
    }

    void refreshAccounts() {
        // Delegates to the adapter, which reloads its account list.
        adapter.updateAccounts();
    }

    /**
     * Holds the dismiss-when-added flag, the changed flag and the caller's ResultReceiver. The
     * changed flag survives rotation but not process death, because it is not written to the
     * bundle.
     */
    public static class AccountsViewModel extends ViewModel {
        private boolean dismissWhenAdded;
        private boolean accountChanged;
        private ResultReceiver resultReceiver;

        ResultReceiver getResultReceiver() {
            return resultReceiver;
        }

        public boolean isAccountChanged() {
            return accountChanged;
        }

        public void setAccountChanged(boolean accountChanged) {
            this.accountChanged = accountChanged;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        public void setDismissWhenAdded(boolean dismissWhenAdded) {
            this.dismissWhenAdded = dismissWhenAdded;
        }

        public boolean isDismissWhenAdded() {
            return dismissWhenAdded;
        }
    }
}
