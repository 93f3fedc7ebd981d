/*
 * Base for screens that list stops with live arrival data. It owns a RouteManager whose timers
 * start on resume and stop on pause, and are cleared when the screen finishes. Its reload cycle
 * stops the timers, loads data off the main thread through subclass hooks, then restarts them.
 * Tapping a stop records that stop and its list position and opens a dialog of actions built by
 * buildActions. Picking an action maps its id to a handler that opens another screen, shows a
 * dialog or starts an alarm for the recorded stop.
 */
package com.weltevio.bustracker.activities.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.PassbyActivity;
import com.weltevio.bustracker.activities.RouteActivity;
import com.weltevio.bustracker.activities.RouteMapActivity;
import com.weltevio.bustracker.activities.StopActivity;
import com.weltevio.bustracker.activities.WebActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.dialogs.AddToGroupDialog;
import com.weltevio.bustracker.dialogs.AlarmDistanceDialog;
import com.weltevio.bustracker.dialogs.AlarmMinutesDialog;
import com.weltevio.bustracker.dialogs.RemoveStopDialog;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.services.AlarmService;
import com.weltevio.bustracker.tracker.RouteManager;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStopActivity extends BaseActivity implements
        StopListView.StopClickListener {
    /**
     * Null once the screen has finished, which is why loadData checks it before each use.
     */
    protected RouteManager arrivalTimer;

    /**
     * Filled by buildActions; the adapter displays it and performAction reads it by list position.
     */
    protected List<ActionItem> actions;

    /**
     * Set by showStopActions and read later by performAction, so a picked action works on the stop
     * tapped last.
     */
    protected int selectedPosition;
    protected Stop selectedStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings appSettings = new AppSettings(this);

        // Keeps the display on while this screen is shown, when the setting read by isLockScreen
        // is on.
        if (appSettings.isLockScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        arrivalTimer = new RouteManager(this);
        actions = new ArrayList<ActionItem>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        arrivalTimer.startAll();
    }

    @Override
    protected void onPause() {
        // Timers stop on every pause so a later resume can restart them; only a finishing screen
        // also clears them and drops the manager.
        arrivalTimer.stopAll();

        if (isFinishing()) {
            arrivalTimer.clearAll();
            arrivalTimer = null;
        }

        super.onPause();
    }

    protected void loadData() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread. Subclasses must therefore keep view work in onLoadStart and onLoadFinished and
        // do only loading in loadInBackground.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                loadInBackground();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                postLoad(result);
            }

            @Override
            protected void onPreExecute() {
                // The timers are stopped and cleared before the reload. The null checks cover a
                // screen that has already finished and dropped its manager.
                if (arrivalTimer != null) {
                    arrivalTimer.stopAll();
                    arrivalTimer.clearAll();
                }

                onLoadStart();
            }

            // Restarts the timers only after the subclass code in onLoadFinished has run.
            protected void postLoad(Void result) {
                onLoadFinished();

                if (arrivalTimer != null) {
                    arrivalTimer.startAll();
                }
            }
        }.execute();
    }

    /**
     * These three hooks do nothing by default; subclasses override the ones they need.
     */
    protected void onLoadStart() {
    }

    protected void loadInBackground() {
    }

    protected void onLoadFinished() {
    }

    /**
     * Stores the tapped stop and position before the dialog is built, since the dialog's adapter
     * reads them when an action is picked. Nothing is shown while the activity is finishing.
     */
    @Override
    public void showStopActions(int position, ArrivalInfo arrivalInfo) {
        if (!isFinishing()) {
            selectedPosition = position;
            selectedStop = arrivalInfo.getStop();

            final ActionDialogFragment fragment = new ActionDialogFragment();

            fragment.setup(selectedStop.stopName, new ActionAdapter());

            CommonUtils.safeCall(
                    fragment, getSupportFragmentManager(), "fragment_dialog_action");
        }
    }

    @Override
    public void onStopClick(int position, ArrivalInfo arrivalInfo) {
        if (!isFinishing()) {
            showStopActions(position, arrivalInfo);
        }
    }

    /**
     * Appends actions in display order, and the list is not cleared here, so each call adds a full
     * set. Ids 0 to 9 must match the cases in performAction. Actions 3, 4, 6 and 7 are always
     * added; the rest depend on the flags, location permission and Play services.
     */
    protected void buildActions(
            boolean enableGoToRoute,
            boolean enableAddFavorite,
            boolean enableRemoveFavorite,
            boolean isRouteActivity) {
        if (enableGoToRoute) {
            addAction(0, AppResources.Strings.action_goto_route, MaterialIcons.md_exit_to_app);
        }

        if (enableAddFavorite) {
            addAction(1, AppResources.Strings.action_add_favorite, MaterialIcons.md_favorite);
        }

        if (enableRemoveFavorite) {
            addAction(2, AppResources.Strings.action_remove_favorite, MaterialIcons.md_delete);
        }

        addAction(3, AppResources.Strings.action_speacker_clock, MaterialIcons.md_volume_up);
        addAction(4, AppResources.Strings.action_geton_alarm, MaterialIcons.md_access_alarm);

        // The get-off alarm needs both location permission and Play services, while the stop map
        // below needs only Play services.
        if (CommonUtils.hasLocationPermission(this) &&
                CommonUtils.isPlayServicesAvailable(this)) {
            addAction(5, AppResources.Strings.action_getoff_alarm, MaterialIcons.md_notifications_none);
        }

        addAction(6, AppResources.Strings.action_statusbar_mode, MaterialIcons.md_watch);
        addAction(7, AppResources.Strings.action_show_routeinfo, MaterialIcons.md_info_outline);

        if (isRouteActivity) {
            addAction(8, AppResources.Strings.action_show_stopname, MaterialIcons.md_nature_people);
        }

        if (CommonUtils.isPlayServicesAvailable(this)) {
            addAction(9, AppResources.Strings.action_show_stopmap, MaterialIcons.md_map);
        }
    }

    private void addAction(int id, int labelRes, Icon icon) {
        ActionItem item = new ActionItem();

        item.actionId = id;
        item.labelRes = labelRes;
        item.icon = icon;

        actions.add(item);
    }

    private void openRouteActivity(Stop stop) {
        Intent intent = new Intent(this, RouteActivity.class);

        intent.putExtra("stop", stop);

        startActivity(intent);
    }

    private void showAddFavoriteDialog(Stop stop) {
        FragmentManager fm = getSupportFragmentManager();

        CommonUtils.safeCall(
                AddToGroupDialog.newInstance(stop),
                fm,
                "fragment_dialog_addfavorite");
    }

    private void showRemoveFavoriteDialog(int position, Stop stop) {
        FragmentManager fm = getSupportFragmentManager();

        CommonUtils.safeCall(
                RemoveStopDialog.newInstance(position, stop),
                fm,
                "fragment_dialog_removefavorite");
    }

    private void openStopActivity(Stop stop) {
        Intent intent = new Intent(this, StopActivity.class);

        intent.putExtra("stop", stop);
        startActivity(intent);
    }

    private void showGetOnAlarmDialog(Stop stop) {
        FragmentManager fm = getSupportFragmentManager();

        CommonUtils.safeCall(
                AlarmMinutesDialog.newInstance(stop), fm, "fragment_dialog_getonalarm");
    }

    private void showGetOffAlarmDialog(Stop stop) {
        if (!isInServiceArea(stop.latitude, stop.longitude)) {
            showCoordinateErrorDialog();
        } else {
            FragmentManager fm = getSupportFragmentManager();

            CommonUtils.safeCall(
                    AlarmDistanceDialog.newInstance(stop), fm, "fragment_dialog_getoffalarm");
        }
    }

    private void startAlarmService(Stop stop) {
        AlarmService.addTimeAlarm(this, stop, -1);
    }

    private void openRouteInfo(int busId) {
        // The route key selects the route info page, and WebActivity reads the "title" and
        // "url" extras set below.
        String baseUrl = AppConfig.getRouteInfoUrl(busId);

        Intent intent = new Intent(this, WebActivity.class);

        intent.putExtra("title", getString(AppResources.Strings.web_title_route_info));
        intent.putExtra("url", baseUrl);
        startActivity(intent);
    }

    private void openPassbyActivity(Stop stop) {
        double longitude = stop.latitude;
        double latitude = stop.longitude;

        if (!isInServiceArea(longitude, latitude)) {
            showCoordinateErrorDialog();
        } else {
            Intent intent = new Intent(this, PassbyActivity.class);

            intent.putExtra("name", stop.stopName);
            intent.putExtra("lon", longitude);
            intent.putExtra("lat", latitude);

            startActivity(intent);
        }
    }

    private void openRouteMapActivity(Stop stop) {
        Intent intent = new Intent(this, RouteMapActivity.class);

        intent.putExtra("stop", stop);

        startActivity(intent);
    }

    /**
     * One row of the action dialog: the id performAction switches on, a string resource for the
     * label, and an icon.
     */
    private class ActionItem {
        public int actionId;
        public int labelRes;
        public Icon icon;
    }

    /**
     * Dialog listing the stop actions. Its title and adapter come from setup, which
     * showStopActions calls before showing it. The public no-argument constructor is what the
     * framework uses to create fragments.
     */
    public static class ActionDialogFragment extends DialogFragment implements
            DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
        private String title;
        private ActionAdapter adapter;

        public ActionDialogFragment() {
        }

        public void setup(String title, ActionAdapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstance) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated with a null parent because the dialog has no parent view yet; the lint
            // warning for this is suppressed.
            View contentView = inflater.inflate(
                    AppResources.Layout.list_default, null);

            ListView listView = (ListView) contentView
                    .findViewById(AppResources.Ids.list_view);

            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            // The negative button uses this fragment as its listener, which cancels the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setView(contentView)
                    .setNegativeButton(AppResources.Strings.dialog_cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The clicked list position is passed through, so it must index the same actions list
            // the adapter displays.
            adapter.performAction(position);

            try {
                dismiss();
            } catch (Exception e) {
                // dismissal failures are ignored
            }
        }
    }

    /**
     * Inner rather than static, so it reads the activity's actions list and selected stop
     * directly; item ids are just list positions.
     */
    public class ActionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public Object getItem(int position) {
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row handed back by the list is reused, and only a missing row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        AppResources.Layout.listitem_action, null);
            }

            ActionItem action = actions.get(position);

            // Each row gets its icon in the accent color at 28 dp, drawn to the left of the label.
            IconDrawable iconDrawable = new IconDrawable(BaseStopActivity.this, action.icon)
                    .color(ContextCompat.getColor(BaseStopActivity.this, AppResources.ColorRes.app_color_accent))
                    .sizeDp(28);

            TextView textView = (TextView) convertView.findViewById(AppResources.Ids.text_view);

            textView.setText(action.labelRes);
            textView.setCompoundDrawables(iconDrawable, null, null, null);

            return convertView;
        }

        /**
         * Finds the action by list position and then switches on its id, because positions shift
         * with the actions buildActions included. For example, if Go to Route was left out but Add
         * Favorite kept, position 0 holds id 1. Stops with a negative busId ignore every action.
         */
        public void performAction(int position) {
            ActionItem action = actions.get(position);

            int index = selectedPosition;
            Stop stop = selectedStop;

            if (stop.busId >= 0) {
                switch (action.actionId) {
                    case 0: // Go to Route
                        openRouteActivity(stop);
                        break;

                    case 1: // Add Favorite
                        showAddFavoriteDialog(stop);
                        break;

                    case 2: // Remove Favorite
                        // Removing a favorite also needs the stop's list position.
                        showRemoveFavoriteDialog(index, stop);
                        break;

                    case 3: // Speaker Stop
                        openStopActivity(stop);
                        break;

                    case 4: // Get On Alarm
                        showGetOnAlarmDialog(stop);
                        break;

                    case 5: // Get Off Alarm
                        showGetOffAlarmDialog(stop);
                        break;

                    case 6: // Status Bar
                        startAlarmService(stop);
                        break;

                    case 7: // Route Info
                        // The route info page is keyed by the stop's busId.
                        openRouteInfo(stop.busId);
                        break;

                    case 8: // Passby Route
                        openPassbyActivity(stop);
                        break;

                    case 9: // Route Map
                        openRouteMapActivity(stop);
                        break;
                }
            }
        }
    }
}
