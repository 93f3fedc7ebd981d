/*
 * Lists bus options around a departure point. It shows either stops with live estimates for routes
 * heading to a chosen destination, or nearby stop groups with the routes that serve them. The
 * departure follows the device location (this activity observes LocationTracker) until the user
 * picks a place; the destination is optional. The two PlaceFragment pickers report a choice as a
 * place id (Places API details), a free-text name (Geocoder) or raw coordinates. Each path writes
 * the shared coordinate fields and calls loadNearby, which starts StopsTask or RoutesTask; those
 * tasks build the pages in tabs that TabPagerAdapter shows. currentTask makes sure only the latest
 * task's result is drawn.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.PlacesApi;
import com.google.maps.errors.InvalidRequestException;
import com.google.maps.errors.MaxElementsExceededException;
import com.google.maps.errors.NotFoundException;
import com.google.maps.errors.OverDailyLimitException;
import com.google.maps.errors.OverQueryLimitException;
import com.google.maps.errors.RequestDeniedException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.PlaceDetails;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseStopActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.fragments.PlaceFragment;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.models.StopCatalog;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.StopEstimateView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Plays three listener roles: View.OnClickListener for the nearby-route rows built by RoutesTask,
 * PlaceFragmentListener for the departure and destination pickers, and Observer for
 * LocationTracker updates.
 */
public class NearbyActivity extends BaseStopActivity
    implements View.OnClickListener,
               PlaceFragment.PlaceFragmentListener,
               Observer {
    /**
     * Stays null when location permission was missing in onCreate; onResume, onPause and update
     * check for that before use.
     */
    private LocationTracker locationProvider;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private EmptyView emptyView;
    private ProgressBar progressBar;
    private PlaceFragment sourceFragment;
    private PlaceFragment destinationFragment;
    private GeoApiContext geoApiContext;

    /**
     * Pages the pager shows; each listing task replaces the whole list in onPostExecute, and
     * TabPagerAdapter reads it on every call.
     */
    private List<TabEntry> tabs;
    /**
     * Estimate views from the last StopsTask; RoutesTask sets it to null, so onLoadFinished then
     * has nothing to update.
     */
    private List<StopEstimateView> stopViews;
    /**
     * Last device fix that update acted on; it is the base for the 100 m move threshold and the
     * point the departure returns to when a picker is cleared.
     */
    private Location lastLocation;
    /**
     * True while the departure follows the device; it becomes false once the user chooses a
     * departure and true again when that choice is cleared.
     */
    private boolean useCurrentLocation;
    /**
     * CommonUtils.defaultValue marks a coordinate as unset; a destination with both coordinates
     * set switches the listing from nearby routes to stops.
     */
    private double sourceLongitude = CommonUtils.defaultValue;
    private double sourceLatitude = CommonUtils.defaultValue;
    private double destinationLongitude = CommonUtils.defaultValue;
    private double destinationLatitude = CommonUtils.defaultValue;
    /**
     * Most recently started listing task. An older task's onPostExecute sees it is no longer
     * current and returns, so a RoutesTask still running when a destination is picked cannot
     * overwrite the StopsTask result.
     */
    private AsyncTask<Void, Void, Void> currentTask = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Nearby");

        setContentView(R.layout.activity_nearby);
        setActionBarTitleRes(R.string.nearby_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The callbacks tell the two pickers apart by comparing against these references, so both
        // must be found before any callback arrives.
        sourceFragment = (PlaceFragment)fragmentManager.findFragmentById(R.id.fragment_src);
        sourceFragment.setKey("location");
        sourceFragment.setHeaderText(R.string.nearby_text_departure);
        sourceFragment.setHint(R.string.nearby_text_mylocation);
        sourceFragment.setListener(this);

        destinationFragment = (PlaceFragment)fragmentManager.findFragmentById(R.id.fragment_dst);
        destinationFragment.setKey("filter");
        destinationFragment.setHeaderText(R.string.nearby_text_destination);
        destinationFragment.setHint(R.string.nearby_text_allroutes);
        destinationFragment.setListener(this);

        AppSettings appSettings = new AppSettings(this);
        View topView = findViewById(R.id.id_top);
        if (topView != null) {
            topView.setBackgroundColor(appSettings.getDarkColor());
        }

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(appSettings.getDarkColor());
        // The tab bar and pager stay hidden, with the spinner showing, until a listing task posts
        // results.
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        emptyView = (EmptyView)findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }

        lastLocation = null;
        useCurrentLocation = true;

        // Without permission no tracker is created, so update never fires and the empty view
        // replaces the spinner.
        if (CommonUtils.hasLocationPermission(this)) {
            locationProvider = new LocationTracker(this, true);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // Client for Places details lookups: 10 second connect and read timeouts, at most one
        // query per second, and a base URL passed through AppConfig.toServer.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(getString(R.string.google_api_server_key))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .queryRateLimit(1)
                .baseUrlOverride(AppConfig.toServer("https://maps.googleapis.com"))
                .build();

        View separator = findViewById(R.id.separator);
        if (separator != null) {
            separator.setBackgroundColor(appSettings.getDarkColor());
        }

        buildActions(true, true, false, false);

        requestLocationPermission(true);
    }

    @Override
    protected void onResume() {
        // Observing is tied to the resume/pause pair, so location updates only reach update while
        // the activity is resumed.
        super.onResume();
        if (locationProvider != null) {
            locationProvider.addObserver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationProvider != null) {
            locationProvider.deleteObserver(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.nearby, menu);

        // The map entry is hidden if either AppConfig.isTaiwan holds or Play services are
        // unavailable.
        if (AppConfig.isTaiwan()) {
            menu.findItem(R.id.menu_nearby_map).setVisible(false);
        }

        if (!CommonUtils.isPlayServicesAvailable(this)) {
            menu.findItem(R.id.menu_nearby_map).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_nearby_map) {
            // Returns through super so the base class still sees every selection, including this
            // one.
            startActivity(new Intent(this, StopMapActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update (Observable observable, Object data) {
        // Refetches only on the first fix or after a move of more than 100 metres (distanceTo
        // measures metres) from the last accepted fix. Example: a fix 40 m from lastLocation is
        // ignored and lastLocation is kept, so three such 40 m steps in one direction trigger a
        // reload on the third.
        if (locationProvider != null) {
            Location location = locationProvider.getLocation();
            if (location != null) {
                if (lastLocation == null || location.distanceTo(lastLocation) > 100) {
                    // Only follow the device location when no destination is set
                    // and the departure has not been picked by the user.
                    if ((destinationLongitude != CommonUtils.defaultValue &&
                         destinationLatitude != CommonUtils.defaultValue) ||
                        (!useCurrentLocation &&
                         sourceLongitude != CommonUtils.defaultValue &&
                         sourceLatitude != CommonUtils.defaultValue)) {
                        // lastLocation is still recorded here, so clearing a picker later restores
                        // the departure from the newest fix rather than an old one.
                        lastLocation = location;
                        return;
                    }

                    // The departure is now the device position, so loadNearby(true) also refreshes
                    // the address text in the departure picker.
                    sourceLongitude = location.getLongitude();
                    sourceLatitude = location.getLatitude();
                    loadNearby(true);
                    lastLocation = location;
                }
            }
        }
    }

    @Override
    protected void onLoadFinished () {
        try {
            if (stopViews != null) {
                for (StopEstimateView stopView : stopViews) {
                    stopView.setEstimation(arrivalTimer.getStopModel(stopView.getStop()));
                }
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onClick (View view) {
        // The tag is the GeoArea that RoutesTask attached to the row; its name and coordinates go
        // to PassbyActivity as the extras "name", "lon" and "lat".
        GeoArea geoArea = (GeoArea)view.getTag();
        Intent intent = new Intent(this, PassbyActivity.class);
        intent.putExtra("name", geoArea.name);
        intent.putExtra("lon", geoArea.longitude);
        intent.putExtra("lat", geoArea.latitude);
        startActivity(intent);
    }

    @Override
    public void onPlaceIdSelected (final PlaceFragment fragment, final String placeId,
                                   final String placeName) {
        // Choosing a departure stops it from following the device. The spinner stays up until the
        // details callback answers, and UI work from the callbacks is posted back with
        // runOnUiThread.
        if (fragment == sourceFragment) {
            useCurrentLocation = false;
            progressBar.setVisibility(View.VISIBLE);

            PlacesApi.placeDetails(geoApiContext, placeId).setCallback(
                new PendingResult.Callback<PlaceDetails>() {
                    @Override
                    public void onResult (PlaceDetails placeDetails) {
                        handleDetails(placeDetails);
                    }

                    @Override
                    public void onFailure (final Throwable error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                progressBar.setVisibility(View.GONE);

                                // Maps the library's error type to a message and falls back to the
                                // unknown-error text; the daily and per-query limit errors share
                                // one message. Example: a dropped connection raising IOException
                                // shows the network-error text.
                                int textRes = R.string.directions_dialog_error_unkown_error;
                                if (error instanceof IOException) {
                                    textRes = R.string.directions_dialog_error_network_error;
                                }
                                else if (error instanceof InvalidRequestException) {
                                    textRes = R.string.directions_dialog_error_invalid_request;
                                }
                                else if (error instanceof MaxElementsExceededException) {
                                    textRes = R.string.directions_dialog_error_max_waypoints_exceed;
                                }
                                else if (error instanceof NotFoundException) {
                                    textRes = R.string.directions_dialog_error_not_found;
                                }
                                else if (error instanceof OverDailyLimitException) {
                                    textRes = R.string.directions_dialog_error_over_query_limit;
                                }
                                else if (error instanceof OverQueryLimitException) {
                                    textRes = R.string.directions_dialog_error_over_query_limit;
                                }
                                else if (error instanceof RequestDeniedException) {
                                    textRes = R.string.directions_dialog_error_request_denied;
                                }
                                else if (error instanceof ZeroResultsException) {
                                    textRes = R.string.directions_dialog_error_zero_result;
                                }

                                CommonUtils.showDialog(
                                    MessageDialog.newInstance(
                                            getString(R.string.placepicker_dialog_error_title),
                                            getString(textRes)),
                                    getSupportFragmentManager(),
                                    "fragment_dialog_message");
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    public void handleDetails (final PlaceDetails placeDetails) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // The place geometry supplies the coordinates; loadNearby(false)
                                // skips the address lookup because the departure is now a chosen
                                // place, not the device position.
                                sourceLongitude = placeDetails.geometry.location.lng;
                                sourceLatitude = placeDetails.geometry.location.lat;
                                loadNearby(false);
                            }
                        });
                    }
                });
        }
        else {
            // The destination is reset to unset before the lookup, and nothing reloads until
            // details arrive. If the lookup fails, the destination stays unset and the listing is
            // not reloaded.
            destinationLongitude = CommonUtils.defaultValue;
            destinationLatitude = CommonUtils.defaultValue;

            PlacesApi.placeDetails(geoApiContext, placeId).setCallback(
                new PendingResult.Callback<PlaceDetails>() {
                    @Override
                    public void onResult(PlaceDetails placeDetails) {
                        handleDetails(placeDetails);
                    }

                    public void handleDetails (final PlaceDetails placeDetails) {
                        // These fields are written on the callback's thread; loadNearby posts the
                        // task start to the UI thread itself.
                        destinationLongitude = placeDetails.geometry.location.lng;
                        destinationLatitude = placeDetails.geometry.location.lat;
                        loadNearby(false);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
        }
    }

    @Override
    public void onLocationPicked (PlaceFragment fragment, double longitude, double latitude) {
        // Coordinates come straight from the picker, so no lookup or spinner is needed.
        if (fragment == sourceFragment) {
            useCurrentLocation = false;
            sourceLongitude = longitude;
            sourceLatitude = latitude;
            loadNearby(false);
        }
        else {
            destinationLongitude = longitude;
            destinationLatitude = latitude;
            loadNearby(false);
        }
    }

    @Override
    public void onPlaceNameSelected (final PlaceFragment fragment, final String name) {
        if (fragment == sourceFragment) {
            useCurrentLocation = false;
        }
        progressBar.setVisibility(View.VISIBLE);

        // Geocoder lookups block, so this runs on its own thread. It takes the first of up to 10
        // matches, writes the coordinates from this thread, and posts loadNearby to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run () {
                Geocoder geocoder = new Geocoder(NearbyActivity.this);
                try {
                    List<Address> addressList = geocoder.getFromLocationName(name, 10);
                    if (addressList.size() > 0) {
                        Address address = addressList.get(0);
                        if (fragment == sourceFragment) {
                            sourceLongitude = address.getLongitude();
                            sourceLatitude = address.getLatitude();
                        }
                        else {
                            destinationLongitude = address.getLongitude();
                            destinationLatitude = address.getLatitude();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                loadNearby(false);
                            }
                        });
                    }
                    else {
                        // No match leaves the coordinates untouched and shows the unknown-place
                        // message instead of reloading.
                        CommonUtils.showDialog(
                            MessageDialog.newInstance(
                                    getString(R.string.nearby_dialog_geocoding_title),
                                    getString(R.string.nearby_dialog_geocoding_unkown_message)),
                            getSupportFragmentManager(),
                            "fragment_dialog_message");
                    }
                }
                catch (IOException e) {
                    CommonUtils.showDialog(
                        MessageDialog.newInstance(
                                getString(R.string.nearby_dialog_geocoding_title),
                                getString(R.string.nearby_dialog_geocoding_error_message)),
                        getSupportFragmentManager(),
                        "fragment_dialog_message");
                }

                // This runs after every branch, including the IOException path, so the spinner is
                // always hidden when the lookup ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPlaceCleared (PlaceFragment fragment) {
        if (fragment == sourceFragment) {
            useCurrentLocation = true;
            if (lastLocation != null) {
                sourceLongitude = lastLocation.getLongitude();
                sourceLatitude = lastLocation.getLatitude();
            }
            loadNearby(true);
        }
        else {
            destinationLongitude = CommonUtils.defaultValue;
            destinationLatitude = CommonUtils.defaultValue;
            if (useCurrentLocation && lastLocation != null) {
                sourceLongitude = lastLocation.getLongitude();
                sourceLatitude = lastLocation.getLatitude();
            }
            loadNearby(false);
        }
    }

    /**
     * Posts to the UI thread because callers include worker and callback threads, and AsyncTask
     * execution must start on the main thread. Both destination coordinates must be set to choose
     * StopsTask; otherwise RoutesTask runs. Either way the new task becomes currentTask.
     */
    private void loadNearby (final boolean withAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                if (destinationLongitude != CommonUtils.defaultValue &&
                    destinationLatitude != CommonUtils.defaultValue) {
                    currentTask = new StopsTask();
                    currentTask.execute();
                }
                else {
                    currentTask = new RoutesTask();
                    currentTask.execute();
                }

                if (withAddress) {
                    new AddressTask().execute();
                }
            }
        });
    }

    /**
     * Fetches stops on routes from the departure toward the destination and keeps only routes
     * present in the local database. It builds one tab per destination group, with a header per
     * station and an estimate view per stop.
     */
    private class StopsTask extends AsyncTask<Void, Void, Void> {
        private List<StopCatalog.Destination> stopGroups;
        private List<TabEntry> tabs;

        @Override
        protected void onPreExecute () {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground (Void... params) {
            // fetchStops keeps retrying while the activity is active, so this can take several
            // seconds without network.
            List<StopCatalog.Destination> stopGroups = fetchStops();
            BusDatabase busDatabase = BusDatabase.getInstance();
            SQLiteDatabase db = busDatabase.openDatabase(NearbyActivity.this);
            try {
                // Prunes from the inside out with Iterator.remove: entries whose busId has no
                // local route go first, then stations left empty, then destinations left empty. An
                // exception stops the pruning where it is, and the database is closed either way.
                for (Iterator<StopCatalog.Destination> i1 = stopGroups.iterator(); i1.hasNext();) {
                    StopCatalog.Destination destination = i1.next();

                    for (Iterator<StopCatalog.Station> i2 = destination.stations.iterator();
                         i2.hasNext();) {
                        StopCatalog.Station station = i2.next();

                        for (Iterator<StopCatalog.StopEntry> i3 = station.entries.iterator();
                             i3.hasNext();) {
                            StopCatalog.StopEntry stopEntry = i3.next();

                            int busId = stopEntry.stop.busId;
                            if (!busDatabase.routeExists(db, busId)) {
                                i3.remove();
                            }
                        }

                        if (station.entries.size() == 0) {
                            i2.remove();
                        }
                    }

                    if (destination.stations.size() == 0) {
                        i1.remove();
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                db.close();
            }

            // Kept in a field so onPostExecute, which runs on the UI thread, can build views from
            // it.
            this.stopGroups = stopGroups;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressBar.setVisibility(View.GONE);

                // The spinner is hidden even for a stale task, but a stale task returns before
                // touching tabs, views or stopViews.
                tabs = new ArrayList<TabEntry>();
                if (currentTask != this) {
                    return;
                }

                List<StopEstimateView> stopViews = new ArrayList<StopEstimateView>();
                if (stopGroups != null && stopGroups.size() != 0) {
                    emptyView.setVisibility(View.GONE);
                    // The tab bar appears only when there is more than one destination group; a
                    // single group shows just its page.
                    tabLayout.setVisibility(stopGroups.size() > 1 ? View.VISIBLE : View.GONE);
                    viewPager.setVisibility(View.VISIBLE);

                    Context context = NearbyActivity.this;
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    AppSettings appSettings = new AppSettings(context);
                    int headerColor = appSettings.getLightColor();

                    for (StopCatalog.Destination destination : stopGroups) {
                        LinearLayout listView = new LinearLayout(context);
                        listView.setOrientation(LinearLayout.VERTICAL);

                        for (StopCatalog.Station station : destination.stations) {
                            // Each header reads "station - destination" and is right-aligned.
                            String stopName = station.name + " - "
                                              + destination.name;

                            View headerView =
                                    layoutInflater.inflate(
                                            R.layout.view_header, listView, false);

                            headerView.setBackgroundColor(headerColor);

                            TextView textView = (TextView)headerView.findViewById(R.id.text_view);
                            textView.setText(stopName);
                            textView.setGravity(Gravity.RIGHT);
                            listView.addView(headerView);

                            // Stops under a station are ordered by StopEntry's own ordering before
                            // their views are added.
                            Collections.sort(station.entries);

                            for (StopCatalog.StopEntry stopEntry : station.entries) {
                                StopEstimateView stopView = new StopEstimateView(context);
                                // Every view is also collected in stopViews so onLoadFinished can
                                // later fill in its estimate.
                                stopView.setStop(stopEntry.stop, destination.name, stopEntry.position);
                                stopView.setOnClickListener(new StopClickListener(stopEntry.stop));

                                listView.addView(stopView);
                                stopViews.add(stopView);
                            }
                        }

                        ScrollView scrollView = new ScrollView(context);
                        scrollView.addView(listView);

                        TabEntry tab = new TabEntry();
                        tab.title = destination.name;
                        tab.view = scrollView;
                        tabs.add(tab);
                    }

                    // tabs must be published before notifyDataSetChanged, since the adapter reads
                    // the activity's field rather than this task's copy.
                    NearbyActivity.this.tabs = tabs;

                    pagerAdapter.notifyDataSetChanged();
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    tabLayout.setupWithViewPager(viewPager);
                    if (NearbyActivity.this.tabs.size() > 0) {
                        TabLayout.Tab t = tabLayout.getTabAt(0);
                        if (t != null) {
                            t.select();
                        }
                    }
                    pagerAdapter.notifyDataSetChanged();
                }
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setContent(EmptyView.EmptyType.Compass,
                        R.string.nearby_emtpy_title1, R.string.nearby_emtpy_summary1);
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                }

                // The new stopViews replace the old ones before loadData is called.
                NearbyActivity.this.stopViews = stopViews;
                loadData();
            }
            catch (Exception e) {
            }
        }

        /**
         * Returns null only when isActive turns false before any fetch succeeds; every failure
         * waits one second before the next attempt.
         */
        private List<StopCatalog.Destination> fetchStops () {
            List<StopCatalog.Destination> stopGroups = null;
            BusService busService = new BusService();
            // Retry once a second until a result arrives or the activity stops being resumed.
            while (stopGroups == null && isActive()) {
                try {
                    stopGroups =
                        busService.fetchVehicles(sourceLongitude, sourceLatitude,
                                                 destinationLongitude, destinationLatitude);
                }
                catch (Exception e) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ie) {
                    }
                }
            }
            return stopGroups;
        }

        /**
         * Remembers the stop its row shows; a click stores it in selectedStop and opens the action
         * dialog titled with the stop name. Errors while showing the dialog are ignored.
         */
        private class StopClickListener implements View.OnClickListener {
            private Stop stop;

            public StopClickListener (Stop stop) {
                this.stop = stop;
            }

            @Override
            public void onClick (View view) {
                selectedStop = this.stop;
                try {
                    ActionDialogFragment dialog = new ActionDialogFragment();
                    dialog.setup(selectedStop.stopName, new ActionAdapter());

                    CommonUtils.showDialog(
                        dialog,
                        getSupportFragmentManager(),
                        "action_dialog_fragment");
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lists stop groups near the departure, sorted by distance from it, as one "Nearby" page. Each
     * row shows the group name and the destinations of its routes, and a tap opens PassbyActivity
     * through onClick.
     */
    private class RoutesTask extends AsyncTask<Void, Void, Void> {
        private List<GeoArea> routeGroups;
        private List<TabEntry> tabs;

        @Override
        protected void onPreExecute () {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<GeoArea> routeGroups;
            // The Taiwan configuration asks the remote service; every other configuration searches
            // the local database.
            if (AppConfig.isTaiwan()) {
                routeGroups = fetchRemoteRoutes();
            }
            else {
                routeGroups = fetchLocalRoutes();
            }

            // A null result skips sorting and leads to the empty view in onPostExecute.
            if (routeGroups != null) {
                GeoArea.sortByDistance(routeGroups, sourceLongitude, sourceLatitude);
            }
            this.routeGroups = routeGroups;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressBar.setVisibility(View.GONE);

                tabs = new ArrayList<TabEntry>();
                if (currentTask != this) {
                    return;
                }

                // Route rows carry no estimates, so stopViews becomes null and onLoadFinished then
                // does nothing.
                List<StopEstimateView> stopViews = null;
                if (routeGroups != null && routeGroups.size() != 0) {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);

                    Context context = NearbyActivity.this;
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    AppSettings appSettings = new AppSettings(context);
                    int headerColor = appSettings.getLightColor();

                    LinearLayout listView = new LinearLayout(context);
                    listView.setOrientation(LinearLayout.VERTICAL);

                    for (GeoArea geoArea : routeGroups) {
                        View girdView =
                            layoutInflater.inflate(
                                    R.layout.view_nearby_route, listView, false);

                        // The GeoArea tag is what onClick reads to build the PassbyActivity
                        // intent.
                        girdView.setTag(geoArea);
                        girdView.setOnClickListener(NearbyActivity.this);

                        List<Route> routes = geoArea.routes;
                        StringBuilder routeBuilder = new StringBuilder();
                        // Joins route destinations with ", ": routes to A and B give "A, B", and a
                        // group with no routes shows an empty line.
                        for (int i = 0; i < routes.size(); i++) {
                            if (i > 0) {
                                routeBuilder.append(", ");
                            }
                            routeBuilder.append(routes.get(i).destination);
                        }

                        girdView.findViewById(R.id.layout_header).setBackgroundColor(headerColor);
                        TextView textView = (TextView)girdView.findViewById(R.id.text_stopname);
                        textView.setText(geoArea.name);

                        textView = (TextView)girdView.findViewById(R.id.text_routename);
                        textView.setText(routeBuilder.toString());

                        listView.addView(girdView);
                    }

                    ScrollView scrollView = new ScrollView(context);
                    scrollView.setBackgroundColor(
                        ContextCompat.getColor(context, R.color.light_gray));
                    scrollView.addView(listView);

                    TabEntry tab = new TabEntry();
                    tab.title = "Nearby";
                    tab.view = scrollView;
                    tabs.add(tab);

                    NearbyActivity.this.tabs = tabs;
                    pagerAdapter.notifyDataSetChanged();

                    // The bar is hidden because this listing always has exactly one tab.
                    tabLayout.setVisibility(View.GONE);
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    tabLayout.setupWithViewPager(viewPager);
                }
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setContent(EmptyView.EmptyType.Compass,
                        R.string.nearby_emtpy_title0, R.string.nearby_emtpy_summary0);
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                }

                NearbyActivity.this.stopViews = stopViews;
                loadData();
            }
            catch (Exception e) {
            }
        }

        /**
         * Derives one scale from the departure and uses it both to find stop group centroids and
         * to find routes near each group. The database is closed in finally, and no exception is
         * caught here.
         */
        private List<GeoArea> fetchLocalRoutes () {
            BusDatabase busDatabase = BusDatabase.getInstance();
            SQLiteDatabase db = busDatabase.openDatabase(NearbyActivity.this);

            double scale = busDatabase.getScale(sourceLongitude, sourceLatitude);
            List<GeoArea> routeGroups;
            try {
                routeGroups = busDatabase.findStopCentroids(db, sourceLongitude, sourceLatitude, scale);
                for (GeoArea geoArea : routeGroups) {
                    geoArea.routes = busDatabase.findRoutesNearStop(db, geoArea, scale);
                }
            }
            finally {
                db.close();
            }
            return routeGroups;
        }

        /**
         * Returns null only when isActive turns false before any fetch succeeds.
         */
        private List<GeoArea> fetchRemoteRoutes () {
            List<GeoArea> routeGroups = null;
            BusService busService = new BusService();
            // Retry once a second until a result arrives or the activity stops being resumed.
            while (routeGroups == null && isActive()) {
                try {
                    routeGroups = busService.fetchNearbyStops(sourceLongitude, sourceLatitude);
                }
                catch (Exception e) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1) {
                    }
                }
            }
            return routeGroups;
        }
    }

    /**
     * Reverse-geocodes the tracker's current location and shows the result as the departure
     * picker's text.
     */
    private class AddressTask extends AsyncTask<Void, Void, Void> {
        private String addressText = "";
        private String providerLabel = "";

        @Override
        protected Void doInBackground (Void... params) {
            try {
                Location location = locationProvider.getLocation();
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                // The provider prefix only works as a flag: a provider other than gps, network or
                // fused leaves it empty, and so does an exception before this point. In either
                // case showAddress shows the no-provider message instead of the address.
                addressText = "";
                switch (location.getProvider()) {
                case "gps":
                    addressText = "(GPS) ";
                    break;
                case "network":
                    addressText = "(NET) ";
                    break;
                case "fused":
                    addressText = " ";
                    break;
                default:
                    break;
                }

                providerLabel =
                    LocationTracker.getAddress(NearbyActivity.this, longitude, latitude);
                // A missing address becomes a fixed fallback label, in Chinese when
                // AppConfig.isChinese holds and in English otherwise.
                if (providerLabel == null) {
                    if (AppConfig.isChinese()) {
                        providerLabel = "未知地址";
                    }
                    else {
                        providerLabel = "Unknown Address";
                    }
                }
            }
            catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute (Void result) {
            showAddress(result);
        }

        /**
         * Runs on the UI thread; any exception while setting the text is ignored.
         */
        protected void showAddress (Void result) {
            try {
                if (addressText.equals("")) {
                    sourceFragment.setPlaceText(getString(R.string.location_message_no_provider));
                }
                else {
                    sourceFragment.setPlaceText(providerLabel);
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * One pager page: a prebuilt scrolling view and the title shown on its tab.
     */
    private class TabEntry {
        public View view;
        public String title;
    }

    /**
     * Serves pages straight from the activity's tabs list, so the list must be replaced before
     * notifyDataSetChanged is called.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return tabs != null ? tabs.size() : -1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public CharSequence getPageTitle (int position) {
            return tabs != null ? tabs.get(position).title : "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager drop all pages and re-instantiate them
            // from the new tabs list on each notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the view prebuilt by a task instead of inflating one; destroyItem removes it
            // again, so a view sits in the pager only while its page is instantiated.
            View view = tabs.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
