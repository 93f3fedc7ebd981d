/*
 * Backs a RecyclerView with the accounts, followed by two fixed action rows. The list is a private
 * copy that setAccounts replaces whole, and a row's type comes from comparing its position with
 * the list's size. Binding connects each row's taps to the SwitcherListener, so the listener must
 * be set before any row is tapped. choose turns a tap on an account into a switch, after an
 * asynchronous token refresh when one is needed.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The account switcher's list: one row per account (the current one marked; tapping another
 * switches to it once its token is fresh), then "Add account" and "Manage accounts".
 */
public class SwitcherAdapter extends RecyclerView.Adapter<SwitcherAdapter.Holder> {
    public enum Mode { ACCOUNT_SWITCHER }

    private static final int ACCOUNT = 0;
    private static final int ADD = 1;
    private static final int MANAGE = 2;

    private final List<Account> accounts = new ArrayList<>();
    private final Mode mode;
    private SwitcherListener listener;

    public SwitcherAdapter(List<Account> accounts, Mode mode) {
        // Because the list is copied, later changes to the caller's list show only after
        // setAccounts.
        this.accounts.addAll(accounts);
        this.mode = mode;
    }

    public void setListener(SwitcherListener listener) {
        this.listener = listener;
    }

    public void setAccounts(List<Account> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        // notifyDataSetChanged rebinds every row, the two action rows included.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Always two more than the accounts, for the Add and Manage rows.
        return accounts.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 accounts, positions 0 to 2 are ACCOUNT, 3 is ADD and 4 is MANAGE. An empty list
        // still shows ADD at 0 and MANAGE at 1.
        return position < accounts.size() ? ACCOUNT : position == accounts.size() ? ADD : MANAGE;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both action rows share one layout; only their text and tap target differ.
        return new Holder(inflater.inflate(viewType == ACCOUNT ? switcherres.Layouts.phoenix_switcher_account_item
                : switcherres.Layouts.phoenix_switcher_action_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        if (type == ADD) {
            holder.name.setText(StringResources.phoenix_add_account);
            holder.itemView.setOnClickListener(v -> listener.openAddAccount());
            return;
        }
        if (type == MANAGE) {
            holder.name.setText(StringResources.phoenix_manage_accounts);
            holder.itemView.setOnClickListener(v -> listener.openManageAccounts());
            return;
        }
        Account account = accounts.get(position);
        Context context = holder.itemView.getContext();
        // A row is current when its user name equals the one CurrentAccount stores. getUserName
        // must not return null here.
        boolean current = account.getUserName().equals(CurrentAccount.get(context));
        holder.name.setText(account.getDisplayName());
        holder.userName.setText(account.getUserName());
        holder.current.setVisibility(current ? View.VISIBLE : View.GONE);
        // Every listener is set again on each bind, so a recycled holder never keeps the previous
        // account's callbacks.
        holder.itemView.setOnClickListener(v -> choose(context, account));
        holder.info.setOnClickListener(v -> listener.openAccountInfo(account));
        holder.avatar.setOnClickListener(v -> listener.openAccountDetails(account));
    }

    /** Switches to the account, refreshing its token first when it has expired. */
    void choose(Context context, Account account) {
        // The cast requires every Account in the list to be an AccountBase; any other kind throws
        // ClassCastException.
        AccountBase base = (AccountBase) account;
        if (base.hasValidToken()) {
            // CurrentAccount is set before the listener is told, so onAccountChosen already sees
            // the new current account.
            CurrentAccount.set(context, account.getUserName());
            listener.onAccountChosen(account);
            return;
        }
        // The progress dialog is shown before the refresh starts and hidden on both outcomes.
        listener.showProgressDialog();
        base.refreshToken(context, new RefreshCallback() {
            @Override
            public void onSuccess() {
                listener.hideProgressDialog();
                CurrentAccount.set(context, account.getUserName());
                listener.onAccountChosen(account);
            }

            @Override
            public void onError(int error) {
                listener.hideProgressDialog();
                // The error code is not shown; the message is the switch-error string with the
                // user name filled in.
                listener.showError(context.getString(StringResources.phoenix_switch_error, account.getUserName()));
            }
        });
    }

    /**
     * Holds the views found in one row; the same holder class serves both layouts.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView userName;
        final TextView current;
        final View info;
        final View avatar;

        Holder(View view) {
            super(view);
            name = view.findViewById(switcherres.Ids.account_name);
            userName = view.findViewById(switcherres.Ids.account_user_name);
            current = view.findViewById(switcherres.Ids.account_current);
            info = view.findViewById(switcherres.Ids.account_info);
            avatar = view.findViewById(switcherres.Ids.account_avatar);
        }
    }
}
