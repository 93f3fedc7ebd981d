/*
 * Shows one tracked bus live on a map, with the stops of its current branch listed below and drawn
 * as numbered markers. A BusTracker built from the intent's "alias" and "busId" extras notifies
 * this activity as an Observer, and update() sends each TrackerEvent to marker movement, route
 * loading, stop selection or the offline view. Tracking runs only between onResume and onPause.
 * Route data arrives through two AsyncTasks started in sequence: RouteLoadTask stores the Route in
 * the shared route field, then PolylineLoadTask draws that route's shape. The list adapter, the
 * stop markers and the route text all read the shared busInfo, route and direction fields.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.models.BusInfo;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parse.ShapeParser;
import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.tracker.TrackerEvent;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BusActivity extends BaseActivity implements OnMapReadyCallback,
        Observer {
    private LinearLayout layoutContainer;
    private TextView offlineText;
    private ProgressBar progressBar;
    private FrameLayout mapLayout;
    private ListView listView;
    private TextView routeText;

    /**
     * Null until onMapReady runs; every method that touches the map checks for null first.
     */
    private GoogleMap map;
    /**
     * Created on the first UPDATED event after the map is ready, then only moved.
     */
    private Marker busMarker;
    private BitmapDescriptor busIcon;

    /**
     * Markers from the last drawStopMarkers call, removed before each redraw so markers never pile
     * up.
     */
    private List<Marker> stopMarkers;

    private BusTracker tracker;
    private RouteStopAdapter adapter;

    /**
     * Re-read from the tracker at the start of every update() call.
     */
    private BusInfo busInfo;
    /**
     * The branch of route whose direction equals busInfo.code; while null the adapter reports zero
     * rows.
     */
    private RouteBranch direction;
    /**
     * Written from RouteLoadTask's background thread.
     */
    private Route route;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = new AppSettings(this);

        if (settings.isLockScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Intent intent = getIntent();
        String route = intent.getStringExtra("alias");
        String busId = intent.getStringExtra("busId");

        tracker = new BusTracker(route, busId);
        // The Handler is created on the main thread here, so it is bound to the main looper.
        tracker.setHandler(new Handler());
        tracker.addObserver(this);

        setContentView(AppResources.Layout.activity_bus);
        setActionBarTitle(busId + " (" + route + ")");

        // Start in the waiting state: route container hidden, offline text and spinner shown until
        // RouteLoadTask succeeds.
        layoutContainer = (LinearLayout) findViewById(AppResources.Ids.layout_container);
        if(layoutContainer != null) {
            layoutContainer.setVisibility(View.GONE);
        }

        offlineText = (TextView) findViewById(AppResources.Ids.text_offline);
        if(offlineText != null) {
            offlineText.setVisibility(View.VISIBLE);
        }

        progressBar = (ProgressBar) findViewById(AppResources.Ids.progress_bar);
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        mapLayout = (FrameLayout) findViewById(AppResources.Ids.layout_map);
        listView = (ListView) findViewById(AppResources.Ids.list_view);

        routeText = (TextView) findViewById(AppResources.Ids.text_route);
        routeText.setBackgroundColor(settings.getLightColor());

        adapter = new RouteStopAdapter();
        listView.setAdapter(adapter);

        // If the fragment lookup or getMapAsync throws, the failure dialog is shown and map stays
        // null, so the marker and polyline code returns early or skips drawing.
        try {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            showGooglePlayFailedDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tracker.stop();
    }

    @Override
    public void update(Observable o, Object data) {
        // Any exception is swallowed here, including a cast failure for non-TrackerEvent data, so
        // it never reaches the notifying caller. Event values not listed are ignored.
        try {
            busInfo = tracker.getBus();
            TrackerEvent event = (TrackerEvent) data;
            switch (event) {
                case UPDATED:
                    updateBusMarker();
                    break;
                case BUS_ENTER:
                    loadRouteData();
                    break;
                case BUS_CHANGED:
                    updateSelectedStop();
                    break;
                case BUS_EXIT:
                    showOffline();
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // busIcon is assigned before map, so any marker created once map is non-null already has
        // its icon.
        IconDrawable icon = new IconDrawable(this, MaterialIcons.md_directions_bus);
        icon.colorRes(AppResources.ColorRes.app_color_accent);
        icon.setStyle(Paint.Style.FILL);
        icon.sizeDp(24);

        busIcon = BitmapDescriptorFactory.fromBitmap(CommonUtils.drawableToBitmap(icon));

        map = googleMap;
        if (CommonUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        // The user's own location dot can be shown, but without the button; the camera follows the
        // bus instead.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
    }

    private void updateBusMarker() {
        // A zero coordinate counts as no fix: the whole map area is hidden until a usable position
        // arrives.
        if (busInfo == null || busInfo.longitude == 0 || busInfo.latitude == 0) {
            mapLayout.setVisibility(View.GONE);
            return;
        }

        mapLayout.setVisibility(View.VISIBLE);

        LatLng pos = new LatLng(busInfo.longitude, busInfo.latitude);

        // Set when the marker is first placed: jump to it instead of animating
        boolean update = false;

        if (map != null && busMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .icon(busIcon)
                    .title(busInfo.number)
                    .position(pos);

            busMarker = map.addMarker(options);

            update = true;
        } else if (busMarker != null) {
            busMarker.setPosition(pos);
        }

        if (map != null) {
            // Follow-up moves keep the user's zoom. If the user zoomed to 12, later updates
            // recentre at 12, while the first placement jumps straight to 15.
            float zoom = map.getCameraPosition().zoom;

            CameraPosition newCameraPos = new CameraPosition.Builder()
                    .target(pos)
                    .zoom(update ? 15.0F : zoom)
                    .build();

            if (update)
                map.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPos));
            else
                map.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPos));
        }

        // Re-opened after every move so the bus number title stays visible.
        if (busMarker != null)
            busMarker.showInfoWindow();
    }

    private void loadRouteData() {
        // execute() uses AsyncTask's default serial executor. So the route task's background work,
        // which sets route, finishes before the polyline task reads route.type.
        new RouteLoadTask().execute();
        new PolylineLoadTask().execute();
    }

    private void updateSelectedStop() {
        // Stop markers are redrawn only when the branch on screen differs from the bus's current
        // one, e.g. direction.direction 1 while busInfo.code is 2.
        if(this.direction != null && this.direction.direction != busInfo.code) {
            drawStopMarkers();
        }

        // If no branch matches, direction stays null and routeText keeps its previous text.
        this.direction = null;

        for (RouteBranch it : route.messages) {
            if (it.direction == busInfo.code) {
                direction = it;
                adapter.notifyDataSetChanged();

                // Scrolls the list to the first stop whose dir equals busInfo.capacity; the same
                // test puts the bus icon on that row in getView.
                for (int i = 0; i < direction.stops.size(); i++) {
                    if (direction.stops.get(i).dir == busInfo.capacity) {
                        listView.setSelection(i);
                        break;
                    }
                }

                String routeMessage = route.destination + " - " + route.getMessage(direction.direction);
                routeText.setText(routeMessage);
                return;
            }
        }
    }

    /**
     * Clearing direction makes getCount return 0, so the list empties as the container is hidden.
     */
    private void showOffline() {
        direction = null;
        adapter.notifyDataSetChanged();
        layoutContainer.setVisibility(View.GONE);

        offlineText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void drawStopMarkers() {
        if (map == null) {
            return;
        }

        // A failure part way through leaves the markers added so far on the map.
        try {
            if (stopMarkers != null) {
                for (Marker stopMarker : stopMarkers) {
                    stopMarker.remove();
                }
            }

            stopMarkers = new ArrayList<>();

            // Only branches whose direction equals busInfo.code are drawn. Stops are labelled from
            // 1 to match the list, e.g. the third stop gets icon "3" and row " 3. name".
            for (int i = 0; i < route.messages.size(); i++) {
                RouteBranch branch = route.messages.get(i);

                if (branch.direction == busInfo.code) {
                    IconGenerator iconf = new IconGenerator(this);
                    BitmapDescriptor icon;

                    for (int j = 0; j < branch.stops.size(); j++) {
                        Stop stop = branch.stops.get(j);

                        iconf.setStyle(5);
                        icon = BitmapDescriptorFactory.fromBitmap(iconf.makeIcon(Integer.toString(j + 1)));

                        MarkerOptions options = new MarkerOptions()
                                .icon(icon)
                                .position(new LatLng(stop.longitude, stop.latitude));

                        Marker marker = map.addMarker(options);
                        stopMarkers.add(marker);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the shape lines for route.type in the background and draws each as a polyline. If
     * the fetch fails, shapes stays null and the exception in onPostExecute is caught, so nothing
     * is drawn.
     */
    private class PolylineLoadTask extends AsyncTask<Void, Void, Void> {
        private List<ShapeParser.ShapeLine> shapes;

        @Override
        protected Void doInBackground(Void... params) {
            BusService service = new BusService();

            try {
                shapes = service.fetchPaths(route.type);
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int tco_busStopStrokeWidth = 8;
            try {
                // The 8 dp value is converted to pixels; in the builder chain below the later
                // width(pixels) call replaces width(8.0F).
                int pixels = CommonUtils.dpToPx(getResources(), tco_busStopStrokeWidth);

                for (int i = 0; i < shapes.size(); i++) {
                    ShapeParser.ShapeLine shape = shapes.get(i);
                    PolylineOptions options = new PolylineOptions();

                    for (LatLng point : shape.points) {
                        options.add(point);
                    }

                    options.width(8.0F).zIndex(0.0F).width((float) pixels).color(0xFF00FFFF);

                    if (map != null)
                        map.addPolyline(options);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads the Route for busInfo.routeId, then reveals the route container and fills in the stop
     * list and markers.
     */
    private class RouteLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (isActive()) {
                try {
                    BusService service = new BusService();

                    Route route = null;

                    // Keep retrying every 3 seconds while the activity is in the foreground
                    while (route == null && isActive()) {
                        try {
                            // The sleep happens only after a failed fetch, so a success ends the
                            // loop at once.
                            route = service.fetchRoute(busInfo.routeId);
                        } catch (Exception ignored) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) { }
                        }
                    }

                    if (route != null) {
                        // The local variable shadows the field, so the field is written only once
                        // a route was actually fetched.
                        BusActivity.this.route = route;
                    }
                } catch (Exception ignored) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The field is checked, not the background local, so a route from an earlier load
            // still lets the UI refresh.
            if (isActive() == false || route == null) {
                return;
            }

            try {
                layoutContainer.setVisibility(View.VISIBLE);
                offlineText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // On the first load direction is still null, so updateSelectedStop does not redraw
                // markers itself; the explicit drawStopMarkers call that follows does.
                updateSelectedStop();
                drawStopMarkers();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rows come from direction.stops; the list is refreshed through notifyDataSetChanged calls in
     * updateSelectedStop and showOffline.
     */
    private class RouteStopAdapter extends BaseAdapter {
        private class StopViewHolder {
            public TextView label;
        }

        @Override
        public int getCount() {
            return direction != null ? direction.stops.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return direction != null ? direction.stops.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Views are inflated only when none is recycled; the holder keeps the label lookup out
            // of later calls.
            if (convertView == null) {
                convertView = View.inflate(BusActivity.this, AppResources.Layout.listitem_default, null);

                StopViewHolder holder = new StopViewHolder();
                holder.label = (TextView) convertView.findViewById(AppResources.Ids.text_view);
                holder.label.setTypeface(Typeface.MONOSPACE);
                convertView.setTag(holder);
            }

            Stop stop = direction.stops.get(i);

            StopViewHolder holder = (StopViewHolder) convertView.getTag();
            // "%2s" pads the number to two characters, and with the monospace font names line up:
            // 9 gives " 9." and 10 gives "10.".
            holder.label.setText(String.format("%2s. %s", i + 1, stop.stopName));

            // The bus icon marks the stop whose dir equals busInfo.capacity, the same rule used
            // for the list selection.
            if (busInfo != null && busInfo.capacity == stop.dir) {
                IconDrawable iconDrawable = new IconDrawable(BusActivity.this, MaterialIcons.md_directions_bus);
                iconDrawable.colorRes(AppResources.ColorRes.app_color_accent);
                iconDrawable.sizeDp(24);

                holder.label.setCompoundDrawables(null, null, iconDrawable, null);
            } else {
                // Cleared explicitly because a recycled view may still carry the icon from another
                // row.
                holder.label.setCompoundDrawables(null, null, null, null);
            }

            return convertView;
        }
    }
}
