/*
 * Lets the user pick how far before a stop a location alarm should fire, then registers it with
 * AlarmService. The five values in distances line up index by index with both label arrays, and
 * the language check picks which labels to show. The last chosen distance from AppSettings
 * preselects its row. Tapping a row saves that distance and adds the alarm at once, while submit
 * reuses the saved distance. newInstance puts the stop and two coordinates into the arguments, and
 * onCreateDialog reads them into fields before either handler can run.
 */
package com.weltevio.bustracker.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.services.AlarmService;

public class AlarmDistanceDialog extends BaseDialogFragment {

  private Stop stop;
  private double lon, lat;
  /**
   * Values are meters. Index i here must match index i in localizedLabels and englishLabels, since
   * the chosen index selects from all three.
   */
  private int[] distances = { 500, 1000, 2000, 3000, 5000 };
  private CharSequence[] localizedLabels =  {
    "到站 500 公尺前提醒",
      "到站 1 公里前提醒",
      "到站 2 公里前提醒",
      "到站 3 公里前提醒",
      "到站 5 公里前提醒",
  };
  private CharSequence[] englishLabels =  { "500 m", "1 km", "2 km", "3 km", "5 km" };

  public static AlarmDistanceDialog newInstance(Stop stop) {
    AlarmDistanceDialog dialog = new AlarmDistanceDialog();
    Bundle args = new Bundle();
    args.putParcelable("stop", stop);
    args.putDouble("lon", stop.latitude);
    args.putDouble("lat", stop.longitude);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // Get the saved configured distance
    AppSettings settings = new AppSettings(activity);
    int lastGetOffMeters = settings.getLastGetOffMeters();
    // Stays at the first row (500) when the saved value matches no option; for example, 750 leaves
    // defaultIndex at 0, while a saved 2000 gives 2.
    int defaultIndex = 0;
    for (int i = 0; i < distances.length; i++) {
      if (lastGetOffMeters == distances[i])
        defaultIndex = i;
    }
    // Get the stop and its coordinates
    Bundle args = getArguments();
    stop = args.getParcelable("stop");
    lon = args.getDouble("lon");
    lat = args.getDouble("lat");
    // Get the localized labels
    CharSequence[] labels = AppConfig.isChinese() ? localizedLabels : englishLabels;
    // Create and return the dialog
    return new AlertDialog.Builder(activity)
      .setTitle(stop.stopName)
      .setSingleChoiceItems(labels, defaultIndex,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            FragmentActivity activity = getActivity();
            AppSettings settings = new AppSettings(activity);
            // Save the configured distance
            int meters = distances[which];
            settings.setLastGetOffMeters(meters);
            // Add the location alarm
            AlarmService.addLocationAlarm(activity, stop, lon, lat, meters);
            dialog.dismiss();
          }
        })
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Add the location alarm of last configured distance
          FragmentActivity activity = getActivity();
          AppSettings settings = new AppSettings(activity);
          // Uses the saved setting, not the preselected row, so without a tap this is whatever
          // getLastGetOffMeters returns, which need not be one of the listed distances.
          int meters = settings.getLastGetOffMeters();
          AlarmService.addLocationAlarm(activity, stop, lon, lat, meters);
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      })
      .create();
  }

}
