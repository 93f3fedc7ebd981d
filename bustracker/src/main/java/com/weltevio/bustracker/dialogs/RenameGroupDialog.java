/*
 * Renames a favorites group chosen by id. onCreateDialog loads the group and prefills an edit
 * field with its current name. On submit it passes the id, the old name and the field text to
 * renameGroup, and delivers "refresh" only when that call returns true. Cancel leaves the store as
 * it was.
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
import android.widget.EditText;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.data.RouteStore.StopGroup;

public class RenameGroupDialog extends BaseDialogFragment {

  private RouteStore favorites;
  private StopGroup group;
  private EditText nameEdit;

  public static RenameGroupDialog newInstance(int groupId) {
    RenameGroupDialog dialog = new RenameGroupDialog();
    Bundle args = new Bundle();
    args.putInt("groupId", groupId);
    dialog.setArguments(args);
    return dialog;
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // Read the group id from bundle
    int groupId = getArguments().getInt("groupId");
    favorites = new RouteStore(activity);
    group = favorites.getGroup(groupId);
    // Inflate the content view
    View view = LayoutInflater.from(activity).inflate(
        R.layout.dialog_favorite_rename, null);
    // View setup
    nameEdit = (EditText) view.findViewById(R.id.edit_group);
    // Because of this prefill, submitting without edits sends the same name as both old and new.
    nameEdit.setText(group.name);
    // Create and return the dialog
    return new AlertDialog.Builder(activity)
      .setTitle(R.string.favorites_dialog_rename_group_title)
      .setView(view)
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // oldName comes from the group loaded when the dialog was built, not reread at submit
          // time.
          String oldName = group.name;
          // The text is passed untrimmed and unchecked, so accepting or refusing an empty or blank
          // name is left to renameGroup.
          String newName = nameEdit.getText().toString();
          if(favorites.renameGroup(group.id, oldName, newName)) {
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
