/*
 * Feeds a RecyclerView with a snapshot of the store's accounts followed by action rows, and
 * forwards every tap to the listener, which does the actual work. The snapshot is taken at
 * construction and on updateAccounts; removeItem drops one row from the snapshot with a remove
 * animation and leaves the store alone. Edit mode hides the action rows and swaps each account
 * row's switch for a remove button. A flipped switch stays disabled until the listener runs the
 * Runnable it was given.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The manage-accounts list: one row per account with its on/off switch (a remove button in edit
 * mode; the row opens the account's settings), then "Add account" (and "Sign in with QR code").
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.Holder> {
    public interface AccountsAdapterListener {
        /** The account's switch was flipped; enableToggle gives the switch back when done. */
        void onAccountSelected(int position, Account account, Runnable enableToggle);

        void onDone();

        void onAddAccountRequested();

        void onRemoveAccount(int position, Account account);

        void onQrSignInRequested();

        void openAccountSettings(Account account);

        void showError(String error);
    }

    /**
     * View types: account rows come first, then the ADD row, then the QR row.
     */
    private static final int ACCOUNT = 0;
    private static final int ADD = 1;
    private static final int QR = 2;

    private final AccountsAdapterListener listener;
    private final AccountStore store;
    /**
     * When true, a QR sign-in row follows the add row outside edit mode.
     */
    private final boolean qrScanning;
    private final List<Account> accounts = new ArrayList<>();
    private boolean editMode;

    public AccountsAdapter(AccountsAdapterListener listener, AccountStore store, boolean qrScanning) {
        this.listener = listener;
        this.store = store;
        this.qrScanning = qrScanning;
        accounts.addAll(store.getAccounts());
    }

    public void updateAccounts() {
        accounts.clear();
        accounts.addAll(store.getAccounts());
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Positions outside the snapshot, such as NO_POSITION (-1), are ignored.
        if (position >= 0 && position < accounts.size()) {
            accounts.remove(position);
            notifyItemRemoved(position);
        }
    }

    public int getAccountCount() {
        return accounts.size();
    }

    public Account getAccount(int position) {
        return accounts.get(position);
    }

    public void enableEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void disableEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Three accounts give 3 rows in edit mode, 4 outside it, and 5 outside it with QR sign-in
        // on.
        return accounts.size() + (editMode ? 0 : qrScanning ? 2 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With three accounts, positions 0 to 2 are accounts, 3 is ADD and 4 is QR.
        return position < accounts.size() ? ACCOUNT : position == accounts.size() ? ADD : QR;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both action rows share one layout; only their text and click handler tell them apart.
        return new Holder(inflater.inflate(viewType == ACCOUNT ? LayoutIds.manage_accounts_item
                : switcherres.Layouts.phoenix_switcher_action_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        if (type != ACCOUNT) {
            holder.name.setText(type == ADD ? StringResources.phoenix_add_account : StringResources.qr_sign_in);
            holder.itemView.setOnClickListener(v -> {
                if (type == ADD) {
                    listener.onAddAccountRequested();
                } else {
                    listener.onQrSignInRequested();
                }
            });
            return;
        }
        Account account = accounts.get(position);
        holder.name.setText(account.getDisplayName());
        holder.userName.setText(account.getUserName());
        // The old listener is removed before setChecked, so the state set for a recycled row is
        // not reported as a user flip.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(account.isActive());
        // Re-enabling clears a disabled state that a recycled view may still carry from an
        // unfinished flip.
        holder.toggle.setEnabled(true);
        holder.toggle.setVisibility(editMode ? View.GONE : View.VISIBLE);
        holder.remove.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.toggle.setOnCheckedChangeListener((button, checked) -> {
            // Disabling the switch blocks further flips until the listener calls back.
            button.setEnabled(false);
            // The position is read at tap time, not bind time, so it stays correct after rows
            // above it were removed.
            listener.onAccountSelected(holder.getBindingAdapterPosition(), account, () -> button.setEnabled(true));
        });
        holder.remove.setOnClickListener(v -> listener.onRemoveAccount(holder.getBindingAdapterPosition(), account));
        holder.itemView.setOnClickListener(v -> {
            // In edit mode a tap on the row does nothing; only the remove button acts.
            if (!editMode) {
                listener.openAccountSettings(account);
            }
        });
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView userName;
        final CompoundButton toggle;
        final View remove;

        Holder(View view) {
            super(view);
            // An action row uses only name; the other three views serve account rows.
            name = view.findViewById(switcherres.Ids.account_name);
            userName = view.findViewById(switcherres.Ids.account_user_name);
            toggle = view.findViewById(ViewIds.account_toggle);
            remove = view.findViewById(ViewIds.account_remove);
        }
    }
}
