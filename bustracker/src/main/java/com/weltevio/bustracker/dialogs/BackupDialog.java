/*
 * Lets the user choose where to write a backup through a FileBrowserView shown inside an
 * AlertDialog. Tapping a file in the browser writes the backup to that file. Submit instead writes
 * to the browser's childFile named by AppConfig.getBackupFileName. Both routes end in saveBackup,
 * which closes the dialog first and then reports success or failure with a toast.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.BackupManager;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.FileBrowserView;

import java.io.File;

public class BackupDialog extends DialogFragment implements FileBrowserView.FileClickListener {

  /**
   * Kept so saveBackup can close the dialog when the save starts from a file tap, since a tap
   * inside a custom view does not dismiss an AlertDialog by itself.
   */
  private AlertDialog dialog;
  private FileBrowserView fileChooser;

  public static BackupDialog newInstance() {
    return new BackupDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    String backupName = AppConfig.getBackupFileName();

    fileChooser = new FileBrowserView(activity);
    fileChooser.setOnFileClickListener(this);
    // The backup file name is passed as the third filter argument, alongside true and a null
    // second argument.
    fileChooser.applyFilter(true, null, backupName);

    dialog = new AlertDialog.Builder(activity)
      .setTitle(R.string.dashboard_dialog_backup_title)
      .setView(fileChooser)
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          File file = fileChooser.childFile(AppConfig.getBackupFileName());
          saveBackup(file);
        }
      })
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
    saveBackup(file);
  }

  private void saveBackup(File file) {
    if(dialog != null)
      dialog.dismiss();

    try {
      BackupManager backupManager = new BackupManager(getActivity());
      backupManager.writeBackup(file);
      CommonUtils.showToast(getActivity(), R.string.favorites_toast_backup_successfully);
    }
    catch(Exception e) {
      CommonUtils.showToast(getActivity(), R.string.favorites_toast_backup_failed);
    }
  }

}
