/*
 * Confirms and deletes one favorites group, chosen by the id passed to newInstance. onCreateDialog
 * loads the group from a RouteStore to title the dialog with its name. Submit asks the same store
 * to remove the group by id and delivers "refresh" only when removeGroup returns true. Cancel
 * closes the dialog without touching the store.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopGroup;

public class RemoveGroupDialog extends BaseDialogFragment {
  private RouteStore favorites;
  private StopGroup group;

  public static RemoveGroupDialog newInstance(int groupId) {
    RemoveGroupDialog dialog = new RemoveGroupDialog();
    Bundle args = new Bundle();
    args.putInt("groupId", groupId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Read the group id from bundle
    int groupId = getArguments().getInt("groupId");
    // Get the group of given group id
    favorites = new RouteStore(getActivity());
    // groupId must name an existing group, since group.name is read right away; the group is kept
    // in a field because the submit handler needs its id.
    group = favorites.getGroup(groupId);
    // Create and return the dialog
    return new AlertDialog.Builder(getActivity())
      .setTitle(group.name)
      .setMessage(R.string.favorites_dialog_remove_group_message)
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (favorites.removeGroup(group.id)) {
            deliverResult("refresh");
          }
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      })
      .create();
  }
}
