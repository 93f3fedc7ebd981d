/*
 * Turns the account store's list into rows: positions below the account count are accounts, the
 * next is Add account and the last is Cancel, and clicks go to the Listener. The accounts are
 * copied when the adapter is built and again on refresh, so changes to the store appear only after
 * refresh.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The account picker's list: a row per stored account (name, user name), then "Add account" and "Cancel". */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.Holder> {
    public interface Listener {
        void onAccountSelected(int position, Account account);

        void startSignIn();

        void onCancel();
    }

    private static final int ACCOUNT = 0;
    private static final int ADD = 1;
    private static final int CANCEL = 2;

    private final Listener listener;
    private final AccountStore store;
    private final List<Account> accounts = new ArrayList<>();

    public PickerAdapter(Listener listener, AccountStore store) {
        this.listener = listener;
        this.store = store;
        accounts.addAll(store.getAccounts());
    }

    /** Lists the store's accounts again. */
    public void refresh() {
        accounts.clear();
        accounts.addAll(store.getAccounts());
        notifyDataSetChanged();
    }

    public int getAccountCount() {
        return accounts.size();
    }

    @Override
    public int getItemCount() {
        // Two rows always follow the accounts, so an empty store still shows Add and Cancel at
        // positions 0 and 1.
        return accounts.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 accounts, positions 0 to 2 are ACCOUNT, 3 is ADD and 4 is CANCEL.
        return position < accounts.size() ? ACCOUNT : position == accounts.size() ? ADD : CANCEL;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new Holder(inflater.inflate(viewType == ACCOUNT ? android.R.layout.simple_list_item_2
                : switcherres.Layouts.phoenix_switcher_action_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        if (type == ADD) {
            holder.name.setText(StringResources.phoenix_add_account);
            holder.itemView.setOnClickListener(v -> listener.startSignIn());
            return;
        }
        if (type == CANCEL) {
            holder.name.setText(StringResources.cancel);
            holder.itemView.setOnClickListener(v -> listener.onCancel());
            return;
        }
        Account account = accounts.get(position);
        holder.name.setText(AccountUtils.getDisplayName(account));
        holder.userName.setText(account.getUserName());
        // The position is read at click time and so follows later list changes, while the account
        // is the one bound here; the position is NO_POSITION (-1) for a row being removed.
        holder.itemView.setOnClickListener(v -> listener.onAccountSelected(holder.getAdapterPosition(), account));
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView userName;

        Holder(View view) {
            super(view);
            // The action layout may be a bare TextView used directly as name, and then userName is
            // null; only account rows, which use the two-line layout, set userName.
            name = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
            userName = view.findViewById(android.R.id.text2);
        }
    }
}
