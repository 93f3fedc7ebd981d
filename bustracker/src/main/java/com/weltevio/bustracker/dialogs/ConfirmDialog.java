/*
 * Asks a yes/no question whose title and message string resource ids arrive through the arguments,
 * then reports the answer to the hosting activity. Yes calls onConfirm and no calls onCancel, but
 * only when the activity implements ConfirmListener; otherwise the dialog just closes. No callback
 * is made when the dialog is dismissed without a button, such as by a back press.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;

public class ConfirmDialog extends BaseDialogFragment {

  public static ConfirmDialog newInstance(int title, int message) {
    ConfirmDialog dialog = new ConfirmDialog();
    Bundle args = new Bundle();
    args.putInt("title", title);
    args.putInt("message", message);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    Bundle args = getArguments();

    return new AlertDialog.Builder(activity)
      .setTitle(args.getInt("title"))
      .setMessage(args.getInt("message"))
      .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Looked up at click time rather than cached, so the activity hosting the dialog at that
          // moment receives the answer.
          FragmentActivity activity = getActivity();
          if(activity instanceof ConfirmListener)
            ((ConfirmListener) activity).onConfirm();
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          FragmentActivity activity = getActivity();
          if(activity instanceof ConfirmListener)
            ((ConfirmListener) activity).onCancel();
          dialog.dismiss();
        }
      })
      .create();
  }

}
