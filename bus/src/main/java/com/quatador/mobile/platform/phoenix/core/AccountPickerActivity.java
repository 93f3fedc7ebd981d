/*
 * Lists the stored accounts and lets the user pick one, add a new one, or sign in again to one
 * that failed validation, returning the outcome to the caller as an activity result. Picking an
 * account may first require a device-lock check: a biometric prompt on API 29 and up, or a legacy
 * credential screen answered with request code 10000. selectedUserName carries the choice across
 * that check and is kept in the saved instance state. selectAccount then runs SelectAccountTask in
 * the background, which validates or refreshes the token and reports through a SignInCallback
 * whose handlers post back to the UI thread to hide the progress dialog and either finish with
 * RESULT_OK or show an error. Sign-in screens are started with request code 9001, and their
 * results end the picker on success, or on cancel or error when the list has no accounts.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public class AccountPickerActivity extends BaseActivity implements PickerAdapter.Listener {
    PickerAdapter adapter;
    AccountStore accountStore;
    Dialog progressDialog;
    /**
     * Counted once in onCreate from the account store; refreshing the list does not update it.
     */
    int accountCount;
    /**
     * Name of the account being picked, kept while a device-lock check runs so the result handlers
     * can look the account up again.
     */
    String selectedUserName;
    Toolbar toolbar;


    /**
     * Re-verifies the picked account after a successful selection; on success the list is redrawn
     * through runOnUiThread whatever thread the callback uses, while errors are only logged.
     */
    private void fetchUserInfo(AccountBase account) {
        Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_start", null);
        account.verify(this, new AccountCallback() {
            @Override
            public void onSuccess() {
                Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_success", null);

                // Refresh the accounts view on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
            }

            @Override
            public void onError(int error, String reason) {
                Telemetry.getInstance().logEvent("phnx_account_picker_fetch_user_info_error", null);
            }
        });
    }

    private void authenticateWithBiometrics(DeviceLockHelper deviceLockHelper) {
        // On older versions the legacy credential flow reports back through onActivityResult with
        // request code 10000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceLockHelper.authenticate(this,
                    createBiometricCallback(this));
        } else {
            deviceLockHelper.startLegacyAuth(this, 10000);
        }
    }

    private void onDialogSignIn(final Dialog dialog, String userName, View view) {
        dialog.dismiss();
        signInWithUserName(userName);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Called on the task's background thread. An empty display name triggers a refresh of the
     * account details, but the outcome is decided separately: an inactive account fails with
     * GENERAL_ERROR, a valid token succeeds at once, and otherwise the token refresh result is
     * passed straight to the callback.
     */
    private void validateAccount(Context context, Account account, SignInCallback signInCallback) {
        AccountBase accountBase = (AccountBase) account;

        // Check if the account information is missing
        if (TextUtils.isEmpty(accountBase.getDisplayName())) {
            // update the missing info
            new AccountRefresher().refresh(context, account, false);
        }

        // Make sure the account is valid
        if (!accountBase.isActive()) {
            signInCallback.onError(SignInCallback.SignInError.GENERAL_ERROR);
        } else if (accountBase.hasValidToken()) {
            // Account already has a valid token
            signInCallback.onSuccess();
        } else {
            // Fetch a new token
            accountBase.refreshToken(context, new SignInCallback() {
                @Override
                public void onError(SignInError error) {
                    signInCallback.onError(error);
                }

                @Override
                public void onSuccess() {
                    signInCallback.onSuccess();
                }
            });
        }
    }


    /**
     * Logs the end event before setting the result and closing, so the log entry is written for
     * each exit that goes through here.
     */
    private void finishWithResult(int resultCode, Intent data) {
        Telemetry.getInstance().logEvent("phnx_account_picker_end", null);
        setResult(resultCode, data);
        finish();
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter reads from accountStore, so onCreate must assign the store before calling
        // this.
        adapter = new PickerAdapter(this, accountStore);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        ((TextView) findViewById(ViewIds.toolbar_title)).setText(getResources().getString(StringResources.phoenix_account_picker_title));
    }

    @Override
    public void onAccountSelected(int position, Account account) {
        selectedUserName = account.getUserName();
        // The name is stored before any lock check because both lock paths finish in separate
        // callbacks that only have this name to find the account again.
        if (DeviceLockHelper.getInstance().isAccountLockEnabled(this)) {
            authenticateWithBiometrics(DeviceLockHelper.getInstance());
        } else {
            selectAccount(account);
        }
    }

    /**
     * One dialog is created lazily and reused on later calls; nothing is shown once the activity
     * is finishing.
     */
    protected void showProgressDialog() {
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void startSignIn() {

        Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_start", null);

        Intent intent = null;
        // An optional spec id handed to the picker is forwarded to the sign-in screen; without it
        // the builder's defaults apply.
        final String specId = getIntent().getStringExtra("specIdPassThrough");
        final SignInIntentBuilder builder = new SignInIntentBuilder();
        if (specId != null) {
            intent = builder.setSpecId(specId).build(this);
        } else {
            intent = builder.build(this);
        }

        // Marks the sign-in as started from the picker; request code 9001 routes its result to
        // onActivityResult.
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "account_picker");
        startActivityForResult(intent, 9001);
    }

    @VisibleForTesting
    SelectAccountTask createSelectAccountTask() {
        return new SelectAccountTask();
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    BiometricPrompt.AuthenticationCallback createBiometricCallback(Activity activity) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // After a biometric success the account is looked up by the saved name, and
                // selectAccount returns early if the lookup gives null.
                AccountManager accountManager = (AccountManager) AccountManager.getInstance(activity);
                Account account = accountManager.findAccount(selectedUserName);
                selectAccount(account);
            }
        };
    }

    @VisibleForTesting
    void selectAccount(Account account) {
        if (account == null) {
            return;
        }
        // The dialog stays up until handleError or handleSuccess hides it on the UI thread.
        showProgressDialog();
        Telemetry.getInstance().logEvent("phnx_account_picker_select_account_start", null);
        createSelectAccountTask().execute(this, account, new SignInCallback() {
            private void handleError(SignInCallback.SignInError error, Account account) {
                hideProgressDialog();
                refreshAdapter();
                // A network failure shows a plain error dialog; any other error offers to sign the
                // same user in again through showErrorDialog.
                if (error == SignInError.NETWORK_ERROR) {
                    // Validation failed because of a network error.
                    DialogUtils.showErrorDialog(AccountPickerActivity.this, getString(StringResources.phoenix_account_validate_error));
                } else {
                    final String userName = account.getUserName();
                    showErrorDialog(userName);
                }
            }

            private void handleSuccess(Account account) {
                hideProgressDialog();
                // Pass the selected account back to our caller.
                final Intent result = AuthHelper.createResultIntent(account.getUserName());
                finishWithResult(Activity.RESULT_OK, result);
            }

            @Override
            public void onError(final SignInCallback.SignInError error) {
                // Telemetry gets code 2 for GENERAL_ERROR and 5 for any other error, so
                // NETWORK_ERROR logs 5.
                Map<String, Object> errorParams = ErrorParams.create(null, error == SignInError.GENERAL_ERROR ? 2 : 5);
                Telemetry.getInstance().logEvent("phnx_account_picker_select_account_error", errorParams);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleError(error, account);
                    }
                });
            }

            @Override
            public void onSuccess() {
                Telemetry.getInstance().logEvent("phnx_account_picker_select_account_success", null);

                // The info fetch and the saved user name are both started here before the UI
                // thread returns the account to the caller.
                fetchUserInfo((AccountBase) account);

                SessionStore.saveUserName(getApplicationContext(), account.getUserName());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleSuccess(account);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9001 is a sign-in screen: success passes its data straight back, while cancel or
        // result code 9001 only end the picker when the list has no accounts, otherwise the list
        // stays open.
        if (requestCode == 9001) {
            if (resultCode == Activity.RESULT_OK) {
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_success", null);
                finishWithResult(Activity.RESULT_OK, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelled case.
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_cancel", null);
                if (adapter.getAccountCount() == 0) {
                    finishWithResult(resultCode, null);
                }
            } else if (resultCode == 9001) {
                Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_error", null);
                if (adapter.getAccountCount() == 0) {
                    finishWithResult(resultCode, null);
                }
            }
        } else if (requestCode == 10000) {
            // Request 10000 is the legacy credential screen; on success the remembered account is
            // selected, otherwise the user stays on the list.
            if (resultCode == Activity.RESULT_OK) {
                // User successfully authenticated, so proceed.
                AccountManager accountManager = (AccountManager) AccountManager.getInstance(this);
                Account account = accountManager.findAccount(selectedUserName);
                selectAccount(account);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.phoenix_account_picker_activity);

        toolbar = findViewById(ViewIds.toolbar);
        setupToolbar();

        accountStore = AccountManager.getInstance(this);
        RecyclerView recyclerView = findViewById(ViewIds.recycler_view);
        setupRecyclerView(recyclerView);

        Telemetry.getInstance().logEvent("phnx_account_picker_start", null);

        // Snapshot of the store size at creation, taken after the adapter is set up.
        accountCount = accountStore.getAccounts().size();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Brings back the name saved in onSaveInstanceState so a lock-check result arriving after
        // recreation can still find the account.
        selectedUserName = savedInstanceState.getString("saved_user_name");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume so accounts added or removed while the picker was hidden appear.
        refreshAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_user_name", selectedUserName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the progress dialog when the activity leaves the screen; hideProgressDialog skips
        // this while the activity is finishing.
        hideProgressDialog();
    }


    void refreshAdapter() {
        adapter.refresh();
    }

    public void signInWithUserName(final String userName) {
        Telemetry.getInstance().logEvent("phnx_account_picker_sign_in_start", null);
        final SignInIntentBuilder builder = new SignInIntentBuilder();
        Intent intent = null;
        // Opens sign-in already filled in with the given user name; the error dialog's yes button
        // leads here.
        intent = builder.setUserName(userName).build(this);
        intent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "account_picker");
        startActivityForResult(intent, 9001);
    }

    protected void hideProgressDialog() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void showErrorDialog(final String userName) {
        Dialog errorDialog = new Dialog(this);

        // Yes dismisses the dialog and restarts sign-in for this user, no only dismisses it, and
        // tapping outside or back also cancels it.
        DialogUtils.setupTwoButtonDialog(errorDialog,
                getString(StringResources.phoenix_account_validate_error),
                getString(StringResources.phoenix_account_validate_error_message2),
                getString(StringResources.phoenix_sign_in_reason_yes),
                view -> onDialogSignIn(errorDialog, userName, view),
                getString(StringResources.phoenix_sign_in_reason_no),
                view -> dismissDialog(errorDialog, view));
        errorDialog.setCancelable(true);
        errorDialog.setCanceledOnTouchOutside(true);
        errorDialog.show();
    }

    /**
     * Arguments are positional: the activity, the Account and the SignInCallback, in that order.
     * The callback can fire on this background thread, which is why the activity's handlers post
     * their UI work with runOnUiThread.
     */
    @VisibleForTesting
    static class SelectAccountTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            AccountPickerActivity accountPicker = (AccountPickerActivity) params[0];
            Account account = (Account) params[1];
            SignInCallback signInCallback = (SignInCallback) params[2];
            accountPicker.validateAccount(accountPicker.getApplicationContext(), account, signInCallback);
            return null;
        }
    }
}
