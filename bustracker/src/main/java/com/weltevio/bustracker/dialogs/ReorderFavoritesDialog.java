/*
 * Lets the user drag favorite stop groups into a new order. onCreateDialog loads the groups from a
 * RouteStore and shows them in a DragSortListView; each drop moves one entry in that list and
 * refreshes the adapter. Submit saves the store and delivers "refresh" only when at least one drop
 * happened, while Cancel closes without saving.
 */
package com.weltevio.bustracker.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopGroup;

import java.util.List;

/**
 * Shows the favorite groups and lets the user rearrange them.
 */
public class ReorderFavoritesDialog extends BaseDialogFragment implements DragSortListView.DropListener {

    public static ReorderFavoritesDialog newInstance() {
        return new ReorderFavoritesDialog();
    }

    private RouteStore favoritesManager;
    private List<StopGroup> favorites;
    /**
     * Set by any drop, even one that puts an item back where it was, so Submit then still saves.
     */
    private boolean changed = false;
    private ReorderAdapter adapter;
    private LayoutInflater inflater;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        inflater = LayoutInflater.from(activity);
        favoritesManager = new RouteStore(activity);
        favorites = favoritesManager.getGroups();

        // The list view is created here without a parent and then handed to the builder as the
        // dialog's whole content.
        DragSortListView listView = (DragSortListView) inflater.inflate(AppResources.Layout.list_reorder, null);
        adapter = new ReorderAdapter();

        listView.setDropListener(this);
        listView.setAdapter(adapter);

        return new AlertDialog.Builder(activity)
                .setTitle(AppResources.Strings.favorites_dialog_reorder_group_title)
                .setView(listView)
                .setPositiveButton(AppResources.Strings.dialog_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (changed) {
                            // save() takes no arguments, so what gets stored is the state of the
                            // same RouteStore that supplied the reordered list.
                            favoritesManager.save();
                            deliverResult("refresh");
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(AppResources.Strings.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void drop(int from, int to) {
        changed = true;
        // Removing first shifts later items down, and inserting at index to then places the item
        // there in the shortened list. For example, with [A, B, C], drop(0, 2) removes A to give
        // [B, C] and adds it at index 2, giving [B, C, A].
        StopGroup item = favorites.remove(from);

        favorites.add(to, item);

        adapter.notifyDataSetChanged();
    }

    private class ReorderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favorites.size();
        }

        @Override
        public Object getItem(int position) {
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever items move.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(AppResources.Layout.listitem_reorder, null);
            }

            StopGroup stopGroup = favorites.get(position);
            ((TextView) convertView.findViewById(AppResources.Ids.text_title)).setText(stopGroup.name);
            ((TextView) convertView.findViewById(AppResources.Ids.text_subtitle)).setText("");

            return convertView;
        }
    }
}
