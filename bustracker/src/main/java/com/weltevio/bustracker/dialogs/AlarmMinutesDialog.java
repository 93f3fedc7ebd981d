/*
 * Lets the user pick how many minutes ahead a time alarm for a stop should fire, then registers it
 * with AlarmService. onCreateDialog builds the labels by formatting each entry of minuteOptions
 * into a language-specific pattern, so the two arrays share indexes. The saved minutes from
 * AppSettings preselect a row. A row tap stores the choice and adds the alarm at once, and submit
 * adds it with the stored value.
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

public class AlarmMinutesDialog extends BaseDialogFragment {

  private Stop stop;
  private int[] minuteOptions = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20 };
  /**
   * Same length as minuteOptions and refilled in place on each onCreateDialog, so the label at i
   * always describes minuteOptions[i].
   */
  private CharSequence[] minuteLabels = new CharSequence[minuteOptions.length];

  public static AlarmMinutesDialog newInstance(Stop stop) {
    AlarmMinutesDialog dialog = new AlarmMinutesDialog();
    Bundle args = new Bundle();
    args.putParcelable("stop", stop);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();
    // Get the saved configured minutes
    AppSettings settings = new AppSettings(activity);
    int lastConfigureMinutes = settings.getLastGetOnMinutes();
    // Each pattern takes one %d filled with the option value; for example, 15 becomes "15 minutes"
    // in English.
    String unitLabel = AppConfig.isChinese() ? "到站 %d 分鐘前提醒" : "%d minutes";

    // Stays 0 (2 minutes) unless the saved value equals an option; a saved 15 selects index 9.
    int defaultIndex = 0;
    for (int i = 0; i < minuteOptions.length; i++) {
      minuteLabels[i] = String.format(unitLabel, minuteOptions[i]);
      if (lastConfigureMinutes == minuteOptions[i])
        defaultIndex = i;
    }

    // Get the currently selected stop
    Bundle args = getArguments();
    stop = args.getParcelable("stop");
    // Create and return the dialog
    return new AlertDialog.Builder(activity)
      .setTitle(stop.stopName)
      .setSingleChoiceItems(minuteLabels, defaultIndex,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            FragmentActivity activity = getActivity();
            AppSettings settings = new AppSettings(activity);
            // Save the configured time
            int minutes = minuteOptions[which];
            settings.setLastGetOnMinutes(minutes);
            // Add the time alarm
            AlarmService.addTimeAlarm(activity, stop, minutes);
            dialog.dismiss();
          }
        })
      .setPositiveButton(R.string.dialog_submit, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Add the time alarm of the last configured time
          FragmentActivity activity = getActivity();
          AppSettings settings = new AppSettings(activity);
          // Reads the setting rather than the highlighted row, so submit without a tap uses the
          // last stored minutes.
          int minutes = settings.getLastGetOnMinutes();
          AlarmService.addTimeAlarm(activity, stop, minutes);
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
