/*
 * Shows arrival estimates for the routes at the stop named in the launching intent, found near the
 * intent's lon and lat. loadInBackground gets nearby stops from BusService when
 * AppConfig.isTaiwan() holds and from the local BusDatabase otherwise, then turns them into
 * ArrivalInfo models through arrivalTimer. onLoadFinished puts them in a StopListView or shows the
 * empty view. The menu can sort the estimates, or, through AddAllDialogFragment, save all listed
 * stops as a new favorites group named after the stop.
 */
package com.weltevio.bustracker.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseStopActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.data.RouteStore;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.StopListView;
import com.weltevio.bustracker.widgets.StopView;

import java.util.ArrayList;
import java.util.List;

public class PassbyActivity extends BaseStopActivity {
    private ProgressBar progressBar;
    private EmptyView emptyView;
    private FrameLayout listContainer;
    private StopListView stopListView;

    private String stopName;
    private double lon, lat;
    private List<ArrivalInfo> stops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Passby");
        Intent intent = getIntent();
        stopName = intent.getStringExtra("name");
        // Missing extras leave lon and lat at -1, and these values are still passed to both
        // lookups.
        lon = intent.getDoubleExtra("lon", -1);
        lat = intent.getDoubleExtra("lat", -1);
        setContentView(R.layout.activity_passby);

        setActionBarTitle(stopName);

        listContainer = (FrameLayout) findViewById(R.id.frame_layout);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyView.setContent(EmptyView.EmptyType.Compass, R.string.passby_emtpy_title, R.string.passby_emtpy_summary);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        buildActions(true, true, false, false);
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.passby, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sorting needs a loaded list, so before a list view exists the item does nothing.
        if (id == R.id.menu_passby_sort) {
            if (stopListView != null)
                stopListView.sortEstimations();

        } else if (id == R.id.menu_passby_addall) {
            // The dialog takes the stop name as its group name and calls saveGroup on this
            // activity when confirmed.
            DialogFragment dialog = AddAllDialogFragment.newInstance(stopName);
            CommonUtils.showDialog(dialog, getSupportFragmentManager(), "fragment_dialog_addall");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLoadStart() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void loadInBackground() {
        List<Stop> nearbyStops;
        if (AppConfig.isTaiwan())
            nearbyStops = fetchStopsFromApi();
        else
            nearbyStops = loadStopsFromDb();

        // stops keeps its previous value when either the timer or the stop list is null.
        if (arrivalTimer != null && nearbyStops != null)
            stops = arrivalTimer.getStopModels(nearbyStops);
    }

    @Override
    protected void onLoadFinished() {
        try {
            progressBar.setVisibility(View.GONE);
            // Old list views are removed first, so each load leaves at most one StopListView in
            // the container.
            listContainer.removeAllViews();
            if (stops.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                stopListView = new StopListView(this);
                stopListView.setData(0, StopView.StopMode.Passby, stops);
                listContainer.addView(stopListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } catch(Exception ex) { }
    }

    /**
     * Saves the stops behind all listed ArrivalInfo models as one new group. It does nothing, not
     * even the toast, until a load has filled stops.
     */
    private void saveGroup(String groupName) {
        if (stops != null) {
            RouteStore store = new RouteStore(this);
            List<Stop> stopList = new ArrayList<>();
            for (ArrivalInfo stop : stops)
                stopList.add(stop.getStop());

            store.addGroup(groupName, stopList);
            CommonUtils.showToast(this, R.string.favorites_toast_added);
        }
    }

    // Model
    private List<Stop> loadStopsFromDb() {
        // Searches the local database around the intent's point with a radius from
        // getScaleForPoint. The database is closed in finally, even when findStopsNear throws.
        BusDatabase stopDb = BusDatabase.getInstance();
        SQLiteDatabase database = stopDb.openDatabase(this);
        double radius = stopDb.getScaleForPoint(lon, lat);
        GeoArea area = new GeoArea();
        area.name = stopName;
        area.longitude = lon;
        area.latitude = lat;
        try {
            return stopDb.findStopsNear(database, area, radius);
        } finally {
            database.close();
        }
    }

    private List<Stop> fetchStopsFromApi() {
        BusService service = new BusService();
        List<Stop> nearbyStops = null;
        // Retries while isActive() holds and returns null once it does not. An empty answer
        // yields an empty list, not a retry; otherwise only the first area's stops are used.
        while (nearbyStops == null && isActive()) {
            try {
                List<GeoArea> areas = service.fetchStopsByName(stopName, lon, lat);
                if (areas.size() > 0)
                    nearbyStops = areas.get(0).stops;
                else
                    nearbyStops = new ArrayList<>();
            } catch (Exception ex) {
                // A failed call waits one second before the next try; an interrupt only cuts that
                // wait short.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        return nearbyStops;
    }

    // Dialogs
    public static class AddAllDialogFragment extends DialogFragment {
        /**
         * The group name goes into the arguments bundle, so it is still available when the
         * fragment is recreated.
         */
        public static AddAllDialogFragment newInstance(String groupName) {
            AddAllDialogFragment frag = new AddAllDialogFragment();
            Bundle args = new Bundle();
            args.putString("groupName", groupName);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            final String groupName = getArguments().getString("groupName");
            return new AlertDialog.Builder(activity).setTitle(groupName)
                    .setMessage(R.string.estimation_dialog_add_all_message)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The hosting activity must be a PassbyActivity. Its saveGroup writes
                            // the group and shows the toast.
                            PassbyActivity activity = (PassbyActivity)getActivity();
                            activity.saveGroup(groupName);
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
}
