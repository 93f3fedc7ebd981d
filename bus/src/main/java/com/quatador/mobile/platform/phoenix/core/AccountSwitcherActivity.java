/*
 * Shows the stored accounts in a switcher list and keeps the saved current account in step with
 * them. onCreate copies the store's accounts into one ArrayList and gives it to a SwitcherAdapter.
 * refreshAccounts later refills that same list, clears a stale current account and passes the list
 * back to the adapter. The adapter reports taps through the SwitcherListener methods, which open
 * the info, profile, manage-accounts or sign-in screens or close the switcher. onResume registers
 * the SSO receiver and onPause unregisters it, so the two calls must stay paired.
 */
package com.quatador.mobile.platform.phoenix.core;

import switcherres.Ids;
import switcherres.Layouts;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists accounts and refreshes them on every resume. While resumed, it also refreshes on the
 * SSO-finished broadcast.
 */
public class AccountSwitcherActivity extends BaseActivity implements SwitcherListener {

    SwitcherAdapter adapter;
    /**
     * Non-null only between onResume and onPause; onPause sets it back to null after
     * unregistering.
     */
    BroadcastReceiver accountsReceiver;
    Toolbar toolbar;

    private AccountStore accountStore;
    private ArrayList<Account> accounts;
    private RecyclerView recyclerView;
    private Dialog progressDialog;

    /**
     * build sets the target class on this builder's single Intent and returns it, so calling build
     * twice returns the same Intent object.
     */
    public static class IntentBuilder {
        private Intent intent = new Intent();

        public Intent build(Context context) {
            intent.setClass(context, AccountSwitcherActivity.class);
            return intent;
        }
    }

    /**
     * The current account is cleared when no accounts remain, or when its stored account is no
     * longer in the list (compared by equals). A null current name with accounts present changes
     * nothing. An empty list also closes the screen.
     */
    private void clearCurrentAccountIfRemoved() {
        AccountManager accountManager = (AccountManager) AccountManager.getInstance(getApplicationContext());
        String currentAccountName = getCurrentAccountName();
        // Because && binds tighter than ||, this reads as: the list is empty, or there is a
        // current name and its stored account is not in the list. For example, with accounts [a,
        // b] and a current account that is gone, the current account is cleared but the screen
        // stays open.
        if (accounts.size() == 0
                || currentAccountName != null && !accounts.contains(accountManager.getAccount(currentAccountName))) {
            // The current account is cleared before finish, so it is already null when the screen
            // closes.
            CurrentAccount.set(getApplicationContext(), null);

            if (accounts.size() == 0) {
                finish();
            }
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar's up arrow closes the switcher without logging the cancelled event that
        // onBackPressed logs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
                finish();
            }
        });
    }


    @Override
    public void openAccountInfo(Account account) {
        startActivity(new AccountInfoIntentBuilder(account.getUserName()).build(this));
    }

    @Override
    public void openAccountDetails(Account account) {
        startActivity(new ProfileIntentBuilder(account.getUserName()).build(this));
    }

    @Override
    public void openManageAccounts() {
        Telemetry.getInstance().logEvent("phnx_account_switcher_manage_accounts_selected", null);
        // onActivityResult only forwards request code 4321, so returning from manage accounts
        // leaves the switcher open, and the onResume refresh shows any changes.
        startActivityForResult(new ManageAccountsIntentBuilder().setup().build(this), 4321);
    }

    @Override
    public void showProgressDialog() {
        // One dialog is created and then reused; nothing is shown once the activity is finishing.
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

    /**
     * Choosing an account only closes the switcher.
     */
    @Override
    public void onAccountChosen(Account account) {
        finish();
    }

    /**
     * The adapter keeps this list, which is the same instance that refreshAccounts refills.
     */
    SwitcherAdapter createAdapter(List<Account> accounts) {
        return new SwitcherAdapter(accounts, SwitcherAdapter.Mode.ACCOUNT_SWITCHER);
    }

    String getCurrentAccountName() {
        return CurrentAccount.get(getApplicationContext());
    }

    @Override
    public void hideProgressDialog() {
        // While finishing, the dismiss is skipped.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @VisibleForTesting
    void refreshAccounts() {
        // This is the same list handed to the adapter in onCreate; it is refilled in place and
        // then passed again.
        accounts.clear();
        accounts.addAll(accountStore.getAccounts());
        // finish may be called here on an empty list, but the adapter still receives the empty
        // list afterwards.
        clearCurrentAccountIfRemoved();
        adapter.setAccounts(accounts);
    }

    @Override
    public void openAddAccount() {
        // Request code 9000 must match the check in onActivityResult that closes the switcher
        // after a successful add.
        startActivityForResult(new SignInIntentBuilder().buildIntent(this), 9000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful add-account result closes the switcher; other results are just
        // forwarded.
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // This event is logged only for the back action and not for the toolbar's up arrow.
        Telemetry.getInstance().logEvent("phnx_account_switcher_cancelled", null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.phoenix_account_switcher_activity);
        setupToolbar();

        recyclerView = findViewById(Ids.recycler_view);

        accountStore = AccountManager.getInstance(this);
        // The store's accounts are copied into a new ArrayList, so refreshAccounts can clear and
        // refill it without changing the store's own list.
        accounts = new ArrayList<>(accountStore.getAccounts());
        adapter = createAdapter(accounts);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The listener is set after the adapter is attached; every adapter callback then reaches
        // this activity.
        adapter.setListener(this);
        Telemetry.getInstance().logEvent("phnx_account_switcher_shown", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with registration in onResume, so the receiver is registered only while
        // resumed.
        unregisterReceiver(accountsReceiver);
        accountsReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before the receiver is registered catches any SSO changes that happened while
        // the screen was paused and the receiver was off.
        refreshAccounts();

        accountsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals("com.quatador.mobile.phoenix.accounts.sso.finished")) {
                    // Broadcasts that arrive after finish has started are ignored.
                    if (isFinishing()) {
                        return;
                    }
                    refreshAccounts();
                }
            }
        };
        // On API 33 and above, the receiver is registered as not exported, so other apps cannot
        // deliver to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(accountsReceiver, new IntentFilter("com.quatador.mobile.phoenix.accounts.sso.finished"), RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(accountsReceiver, new IntentFilter("com.quatador.mobile.phoenix.accounts.sso.finished"));
        }
    }

    @Override
    public void showError(String message) {
        DialogUtils.showErrorDialog(this, message);
    }

}
