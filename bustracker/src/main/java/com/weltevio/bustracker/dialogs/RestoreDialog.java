/*
 * Lets the user pick a backup file with a FileBrowserView and restores it through BackupManager.
 * The browser is filtered with "xml" and "bus_". Picking a file closes the dialog, then
 * restoreBackup runs and a toast reports success or failure. The dialog has only a cancel button,
 * so a file tap is the only way to start a restore.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.BackupManager;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.FileBrowserView;

import java.io.File;

public class RestoreDialog extends DialogFragment implements FileBrowserView.FileClickListener {

  /**
   * Held so onFileClicked can dismiss it, since a tap inside the custom view does not close an
   * AlertDialog by itself.
   */
  private AlertDialog dialog;

  public static RestoreDialog newInstance() {
    return new RestoreDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();

    FileBrowserView fileChooser = new FileBrowserView(activity);
    fileChooser.setOnFileClickListener(this);
    fileChooser.applyFilter(true, "xml", "bus_");

    dialog = new AlertDialog.Builder(activity)
      .setTitle(R.string.dashboard_dialog_restore_title)
      .setView(fileChooser)
      .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      })
      .create();

    return dialog;
  }

  @Override
  public void onFileClicked(File file) {
    if(dialog != null)
      dialog.dismiss();

    // Any exception from creating the manager or from the restore ends in the failure toast;
    // nothing is rethrown.
    try {
      BackupManager backupManager = new BackupManager(getActivity());
      backupManager.restoreBackup(file);
      CommonUtils.showToast(getActivity(), R.string.favorites_toast_restore_successfully);
    }
    catch(Exception e) {
      CommonUtils.showToast(getActivity(), R.string.favorites_toast_restore_failed);
    }
  }

}
