/*
 * Shows a bus route as swipeable pages, one per branch, each a StopListView of per-stop arrival
 * models. Loading runs through overridden hooks: onLoadStart resets pendingPages, loadInBackground
 * resolves the route from the intent and fills pendingPages from the network or the local database
 * via addPage, and onLoadFinished builds the views and swaps pendingPages into pages for
 * RoutePagerAdapter. The first arrival model created is kept as stopSummary and drives the counter
 * widgets through StopObserver. Menu actions and the nearby-stop search read the loaded route and
 * pages, and menu actions are ignored while route is still null.
 */
package com.weltevio.bustracker.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseStopActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.models.ArrivalInfo;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.widgets.CounterView;
import com.weltevio.bustracker.widgets.StopListView;
import com.weltevio.bustracker.widgets.StopView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RouteActivity extends BaseStopActivity {

    /**
     * Key used for database and network lookups, taken from the routeKey extra, or from the passed
     * stop's busId when no positive key is given.
     */
    private int routeId;
    /**
     * First arrival model created during loading; it is null until then, and only it gets a
     * StopObserver.
     */
    private ArrivalInfo stopSummary;
    /**
     * Only created when location permission is held, so every use checks for null.
     */
    private LocationTracker locationTracker;

    private Route route;
    private TabLayout tabs;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Stop passed in the intent when the screen opens from a stop; null when opened by route key,
     * and used after loading to select its branch and highlight it.
     */
    private Stop selectedStop2;
    /**
     * pendingPages is filled during loading and replaces pages in onLoadFinished, so the adapter
     * only sees a fully built list.
     */
    private List<PageHolder> pages, pendingPages;

    private TextView counterText;
    private CounterView counterView;
    private ProgressBar progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("Route");
        setContentView(R.layout.activity_route);
        setActionBarTitleRes(R.string.route_title);
        AppSettings settings = new AppSettings(this);
        if (CommonUtils.hasLocationPermission(this)) {
            locationTracker = new LocationTracker(this, false);
        }
        // counter widget
        counterText = (TextView) findViewById(R.id.text_counter);
        counterText.setBackgroundColor(settings.getDarkColor());
        counterView = (CounterView) findViewById(R.id.counter_view);
        // page tabs
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setBackgroundColor(settings.getDarkColor());
        tabs.setVisibility(View.GONE);
        // pager view
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new RoutePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Pager and tabs stay hidden until onLoadFinished has pages to show.
        viewPager.setVisibility(View.GONE);
        // progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // separator line
        View view = findViewById(R.id.separator);
        if (view != null) {
            view.setBackgroundColor(settings.getDarkColor());
        }
        buildActions(false, true, false, true);
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker is resumed and paused together with the activity.
        if (locationTracker != null) {
            locationTracker.resume(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationTracker != null) {
            locationTracker.pause(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Menu actions need the loaded route, so clicks before loading finishes only reach the
        // base class.
        if (route != null) {
            if (id == R.id.menu_route_map) {
                openRouteMap();
            } else if (id == R.id.menu_route_info) {
                openRouteInfo();
            } else if (id == R.id.menu_route_nearby) {
                findNearbyStop();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void openRouteInfo() {
        String url = AppConfig.getRouteInfoUrl(route.type);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", getString(R.string.web_title_route_info));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void openRouteMap() {
        Intent intent = new Intent(this, RouteMapActivity.class);
        // The map screen receives route.type under the routeKey extra and reads it there as the
        // route id to fetch.
        intent.putExtra("routeKey", route.type);
        startActivity(intent);
    }

    /**
     * For each branch, finds the stop closest to the current location and highlights it on that
     * branch's page if it is under 1000 metres away, showing one toast per branch. Example:
     * nearest stops at 420 m on branch 0 and 1500 m on branch 1 highlight a stop on page 0 only,
     * then show a success toast followed by a no-stop toast. Any exception, such as pages not
     * loaded yet, gives the error toast.
     */
    private void findNearbyStop() {
        if (locationTracker != null) {
            Location location = locationTracker.getLocation();
            if (location != null) {
                try {
                    double lon = location.getLongitude();
                    double lat = location.getLatitude();
                    float[] results = new float[1];
                    for (int i = 0; i < route.messages.size(); i++) {
                        RouteBranch branch = route.messages.get(i);
                        // index stays -1 for a branch without stops, which falls through to the
                        // no-stop toast.
                        int index = -1;
                        float dist = Float.MAX_VALUE;
                        for (int j = 0; j < branch.stops.size(); j++) {
                            Stop stop = branch.stops.get(j);
                            // distanceBetween writes the distance in metres into results[0].
                            Location.distanceBetween(lat, lon, stop.longitude, stop.latitude, results);
                            if (results[0] < dist) {
                                dist = results[0];
                                index = j;
                            }
                        }
                        if (index >= 0 && index < branch.stops.size() && dist < 1000) {
                            Stop stop = branch.stops.get(index);
                            // Page i matches branch i because pages are added in branch order
                            // during loading.
                            pages.get(i).view.setTarget(stop.dir, stop.stopName);
                            CommonUtils.showToast(this, R.string.route_toast_nearby_success);
                        } else {
                            CommonUtils.showToast(this, R.string.route_toast_nearby_nostop);
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.showToast(this, R.string.route_toast_nearby_error);
                }
            } else {
                CommonUtils.showToast(this, R.string.route_toast_nearby_error);
            }
        }
    }

    /**
     * Runs when stopSummary notifies its observers and copies its feed coordinates and place name
     * into the counter widgets.
     */
    private class StopObserver implements Observer {
        @Override
        public void update(Observable obs, Object data) {
            if (counterView != null) {
                counterView.setProgress(stopSummary.getFeedLatitude(), stopSummary.getFeedLongitude());
            }
            if (counterText != null) {
                counterText.setText(stopSummary.getPlaceName());
            }
        }
    }

    @Override
    protected void onLoadStart() {
        progressBar.setVisibility(View.VISIBLE);
        // A fresh list for each load, so pages from an earlier load never mix in.
        pendingPages = new ArrayList<PageHolder>();
    }

    @Override
    protected void loadInBackground() {
        BusDatabase db = BusDatabase.getInstance();
        // Three intent shapes: outside routes are built from the intent's key and name and always
        // fetched from the network; a positive routeKey loads the route from the database;
        // otherwise the parcelable stop supplies the route id through busId.
        boolean outside = getIntent().getBooleanExtra("outside", false);
        int routeKey = getIntent().getIntExtra("routeKey", -1);
        String routeName = getIntent().getStringExtra("routeName");
        if (outside) {
            selectedStop2 = null;
            route = Route.create("", "", routeKey, 0, routeName, "", "", 0);
            stopSummary = null;
            routeId = routeKey;
        } else if (routeKey > 0) {
            selectedStop2 = null;
            route = db.getRoute(this, routeKey);
            stopSummary = null;
            routeId = routeKey;
        } else {
            selectedStop2 = getIntent().getParcelableExtra("stop");
            route = db.getRoute(this, selectedStop2.busId);
            stopSummary = null;
            routeId = selectedStop2.busId;
        }
        // The network is used for outside routes, when a connection is available, or whenever
        // AppConfig.isTaiwan() holds; only otherwise is the local database read directly.
        if (outside || CommonUtils.isNetworkAvailable(this) || AppConfig.isTaiwan()) {
            loadRouteFromNetwork();
        } else {
            loadRouteFromDatabase();
        }
    }

    @Override
    protected void onLoadFinished() {
        try {
            progressBar.setVisibility(View.GONE);
            // Builds a StopListView for each pending page, passing the page index and its stop
            // models; any exception below leaves the screen as it is.
            for (int i = 0; i < pendingPages.size(); i++) {
                PageHolder page = pendingPages.get(i);
                page.view = new StopListView(this);
                page.view.setData(i, StopView.StopMode.Normal, page.stops);
            }
            pages = pendingPages;
            pagerAdapter.notifyDataSetChanged();
            viewPager.setVisibility(View.VISIBLE);
            // Tabs appear only with two or more pages and scroll once there are three or more; for
            // example, 2 branches give fixed tabs and 5 give scrollable ones.
            tabs.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
            tabs.setTabMode(pages.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabs.setupWithViewPager(viewPager);
            // When opened from a stop, switches to the branch whose direction equals the stop's
            // sub and highlights the first stop there with the same dir, then stops searching.
            if (selectedStop2 != null) {
                for (int i = 0; i < route.messages.size(); i++) {
                    RouteBranch branch = route.messages.get(i);
                    StopListView stopListView = pages.get(i).view;
                    if (branch.direction == selectedStop2.sub) {
                        viewPager.setCurrentItem(i);
                        for (int j = 0; j < branch.stops.size(); j++) {
                            Stop stop = branch.stops.get(j);
                            if (stop.dir == selectedStop2.dir) {
                                stopListView.setTarget(stop.dir, selectedStop2.stopName);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // With five or more branches a picker dialog also opens so one can be chosen directly.
            if (route.messages.size() > 4) {
                showDirectionPicker();
            }
            setActionBarSubtitle(route.destination);
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Reads the stops of each branch of the already loaded route from one opened database, wraps
     * each in an arrival model and adds one page per branch. An exception stops at the failing
     * branch and keeps the pages added before it; the database is closed either way.
     */
    private void loadRouteFromDatabase() {
        BusDatabase db = BusDatabase.getInstance();
        SQLiteDatabase sdb = db.openDatabase(this);
        try {
            for (int i = 0; i < route.messages.size(); i++) {
                RouteBranch branch = route.messages.get(i);
                branch.stops = db.getStops(sdb, routeId, branch.direction);
                List<ArrivalInfo> stops = new ArrayList<>();
                for (Stop stop : branch.stops) {
                    ArrivalInfo stopInfo = arrivalTimer.getStopModel(stop);
                    stops.add(stopInfo);
                    if (stopSummary == null) {
                        stopSummary = stopInfo;
                        // Only the first model gets the observer, so the counter follows the first
                        // stop of the first branch.
                        stopSummary.addObserver(new StopObserver());
                    }
                }
                addPage(branch.name, stops);
            }
        } catch (Exception e) {
            // Do nothing.
        } finally {
            sdb.close();
        }
    }

    /**
     * Retries the fetch until it succeeds or the activity is no longer active. Outside Taiwan the
     * first failure falls back to the database and returns; in Taiwan it waits one second and
     * tries again.
     */
    private void loadRouteFromNetwork() {
        BusService service = new BusService();
        Route busRoute = null;
        while (busRoute == null && isActive()) {
            try {
                busRoute = service.fetchRoute(routeId);
            } catch (Exception e) {
                if (!AppConfig.isTaiwan()) {
                    loadRouteFromDatabase();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Do nothing.
                }
            }
        }
        if (busRoute != null && arrivalTimer != null) {
            // The fetched branches replace the route's own, so pages and later lookups use network
            // data.
            route.messages = busRoute.messages;
            for (int i = 0; i < route.messages.size(); i++) {
                RouteBranch branch = route.messages.get(i);
                List<ArrivalInfo> stops = new ArrayList<>();
                for (Stop stop : branch.stops) {
                    ArrivalInfo stopInfo = arrivalTimer.getStopModel(stop);
                    // Only stops whose sub matches the branch direction are shown, while the
                    // summary model can come from any stop, including one left out here.
                    if (stop.sub == branch.direction) {
                        stops.add(stopInfo);
                    }
                    if (stopSummary == null) {
                        stopSummary = stopInfo;
                        stopSummary.addObserver(new StopObserver());
                    }
                }
                addPage(branch.name, stops);
            }
        }
    }

    /**
     * Lists branch names with the first one preselected; choosing one moves the pager to that
     * index and closes the dialog.
     */
    private void showDirectionPicker() {
        if (route != null) {
            List<RouteBranch> branches = route.messages;
            CharSequence[] items = new CharSequence[branches.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = branches.get(i).name;
            }
            new AlertDialog.Builder(this)
                    .setTitle("選擇路徑").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    viewPager.setCurrentItem(which);
                    dialog.dismiss();
                }
            })
                    .create()
                    .show();
        }
    }

    /**
     * Queues a page title and its stop models; the view is built later in onLoadFinished.
     */
    private void addPage(String title, List<ArrivalInfo> stops) {
        PageHolder holder = new PageHolder();
        holder.title = title;
        holder.stops = stops;
        pendingPages.add(holder);
    }

    private class RoutePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero until the first load has finished and set pages.
            return pages != null ? pages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view == item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages != null ? pages.get(position).title : "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is
            // needed because pages is replaced wholesale.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is the key object, which isViewFromObject compares by identity.
            StopListView view = pages.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * title and stops are set by addPage; view stays null until onLoadFinished.
     */
    private class PageHolder {
        public String title;
        public List<ArrivalInfo> stops;
        public StopListView view;
    }
}
