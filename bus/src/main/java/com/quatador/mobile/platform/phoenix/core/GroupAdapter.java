/*
 * Shows an account's groups as plain one-line rows and reports a tap with the group's type, path
 * and browser flag. The adapter keeps its own copy of the list, so later changes to the caller's
 * list do not reach it.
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

/** The account info screen's list of pages: a row per group, a tap hands it to the listener. */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.Holder> {
    public interface OnGroupClickListener {
        void onGroupSelected(String type, String path, boolean openInBrowser);
    }

    private final OnGroupClickListener listener;
    private final List<AccountGroup> groups = new ArrayList<>();

    public GroupAdapter(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public void setGroups(List<AccountGroup> groups) {
        this.groups.clear();
        // No change is announced here, so the caller notifies the adapter after setting groups;
        // clear, by contrast, refreshes at once.
        this.groups.addAll(groups);
    }

    public void clear() {
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AccountGroup group = groups.get(position);
        holder.title.setText(group.title);
        // The listener gets the group bound at this position, captured when the row is bound.
        holder.itemView.setOnClickListener(v -> listener.onGroupSelected(group.type, group.path, group.openInBrowser));
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            // text1 is the text view in the platform's simple_list_item_1 layout that
            // onCreateViewHolder inflates.
            title = view.findViewById(android.R.id.text1);
        }
    }
}
