/*
 * Confirms removal of one stop from a favorites group. newInstance packs the group id and two ints
 * from the stop into the arguments. The yes handler reads them back only after the user agrees,
 * removes the stop through a new RouteStore and delivers a null result. No leaves the store
 * untouched.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.models.Stop;

public class RemoveStopDialog extends BaseDialogFragment {

  public static RemoveStopDialog newInstance(int groupId, Stop stop) {
    RemoveStopDialog dialog = new RemoveStopDialog();
    Bundle args = new Bundle();
    args.putInt("groupId", groupId);
    // These keys must match the ones read in the yes handler, which passes the values to
    // removeStop as group id, route key and stop id in that order.
    args.putInt("routeKey", stop.busId);
    args.putInt("stopId", stop.dir);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();

    return new AlertDialog.Builder(activity)
      .setTitle(R.string.estimation_dialog_remove_title)
      .setMessage(R.string.estimation_dialog_remove_message)
      .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Read arguments and remove the stop
          Bundle args = getArguments();
          int groupId = args.getInt("groupId");
          int routeId = args.getInt("routeKey");
          int stopId = args.getInt("stopId");

          // A store is created at click time because nothing is kept from onCreateDialog.
          RouteStore favorites = new RouteStore(getActivity());
          favorites.removeStop(groupId, routeId, stopId);
          // Deliver result
          deliverResult(null);
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      })
      .create();
  }

}
