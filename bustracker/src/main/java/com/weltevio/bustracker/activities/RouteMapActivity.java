/*
 * Shows one bus route on a map, with numbered stop markers for one branch at a time and the
 * route's path lines. Once the map is ready, StopLoader fetches the route and prepares marker
 * options for every branch keyed by direction; then refreshRoute places the selected branch's
 * markers and PolylineLoader draws the paths. Tapping the title lists the branches and calls
 * refreshRoute for the chosen one. The camera is placed only on the first refresh, either around
 * the branch's stops or on a stop passed in the intent.
 */
package com.weltevio.bustracker.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.View;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BusService;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parse.ShapeParser;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * selectedRouteId holds a branch direction and is -1 until one is chosen; stopIndex is the
     * passed stop's position in its branch, or -1 if there is none.
     */
    private int selectedRouteId, stopIndex;
    /**
     * Coordinates of the passed stop, recorded in StopLoader and used for the first camera move.
     */
    private double stopLongitude, stopLatitude;
    private GoogleMap map;
    private Route route;
    private Stop selectedStop;
    private TextView titleView;
    private List<Marker> markers;
    /**
     * Marker options for each branch keyed by its direction, built once in the background so that
     * switching branches only adds markers.
     */
    private SparseArray<List<MarkerOptions>> markersByRoute;
    /**
     * True until the first refreshRoute moves the camera; later branch switches keep the current
     * view.
     */
    private boolean firstCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("RouteMap");
        setContentView(R.layout.activity_routemap);
        titleView = (TextView) findViewById(R.id.text_view);
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        selectedRouteId = -1;
        stopIndex = -1;
        firstCamera = true;
        // Any failure getting the map fragment shows the Google Play failure dialog, and loading
        // never starts.
        try {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
            fragment.getMapAsync(this);
        } catch (Exception e) {
            showGooglePlayFailedDialog();
        }
        AppSettings settings = new AppSettings(this);
        // The title background shows the accent color while pressed and the light theme color
        // otherwise.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(resolveColor(R.color.app_color_accent)));
        stateDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(settings.getLightColor()));
        CommonUtils.setBackgroundCompat(titleView, stateDrawable);
    }

    @Override
    public void onClick(View view) {
        // Ignored until the route is loaded; picking a branch selects its direction and redraws
        // the markers.
        if (route != null) {
            CharSequence[] items = new CharSequence[route.messages.size()];
            for (int i = 0; i < route.messages.size(); i++) {
                items[i] = route.messages.get(i).name;
            }
            new AlertDialog.Builder(this)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedRouteId = route.messages.get(which).direction;
                            refreshRoute();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer is enabled only when location permission is held.
        if (CommonUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }
        map.setInfoWindowAdapter(new StopInfoAdapter());
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        // Loading starts only after the map exists, because refreshRoute adds markers to it.
        new StopLoader().execute();
    }

    protected class StopLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            titleView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A positive routeKey opens the route directly; otherwise the parcelable stop gives
            // the route id through busId and is kept for highlighting.
            int routeKey = getIntent().getIntExtra("routeKey", -1);
            if (routeKey > 0) {
                selectedStop = null;
            } else {
                selectedStop = getIntent().getParcelableExtra("stop");
                routeKey = selectedStop.busId;
            }
            BusService service = new BusService();
            // The fetch is retried every three seconds until it succeeds or the activity is no
            // longer active, in which case route stays null.
            while (route == null && isActive()) {
                try {
                    route = service.fetchRoute(routeKey);
                } catch (Exception e) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        // Do nothing.
                    }
                }
            }
            if (route != null) {
                markersByRoute = new SparseArray<>();
                IconGenerator generator = new IconGenerator(RouteMapActivity.this);
                for (int i = 0; i < route.messages.size(); i++) {
                    RouteBranch branch = route.messages.get(i);
                    List<MarkerOptions> markers = new ArrayList<>();
                    markersByRoute.put(branch.direction, markers);
                    for (int j = 0; j < branch.stops.size(); j++) {
                        Stop stop = branch.stops.get(j);
                        // A stop with the same dir as the passed stop gets the alternate icon
                        // style and records its coordinates, branch direction and index; if
                        // several branches contain it, the last match is kept.
                        if (selectedStop != null && selectedStop.dir == stop.dir) {
                            stopLongitude = stop.latitude;
                            stopLatitude = stop.longitude;
                            selectedRouteId = stop.sub;
                            stopIndex = j;
                            generator.setStyle(6);
                        } else {
                            generator.setStyle(5);
                        }
                        String title = String.format("%s\n%s", branch.name, stop.stopName);
                        // Marker labels number stops from 1, so the third stop reads "3" followed
                        // by its name, while the title holds the branch and stop names on two
                        // lines for the info window.
                        String id = Integer.toString(j + 1);
                        Bitmap bitmap = generator.makeIcon(id + " " + stop.stopName);
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                        LatLng pos = new LatLng(stop.longitude, stop.latitude);
                        MarkerOptions marker = new MarkerOptions().icon(icon).title(title).position(pos);
                        markers.add(marker);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If route is still null, the first use throws, and the catch skips both the refresh
            // and the path loader.
            try {
                titleView.setVisibility(View.VISIBLE);
                setActionBarSubtitle(route.destination);
                refreshRoute();
                new PolylineLoader().execute();
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    protected class PolylineLoader extends AsyncTask<Void, Void, Void> {
        private List<ShapeParser.ShapeLine> polylines;

        @Override
        protected Void doInBackground(Void... params) {
            BusService service = new BusService();
            try {
                // On failure polylines stays null; the drawing loop then throws and the catch
                // leaves the map without lines.
                polylines = service.fetchPaths(route.type);
            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                int lineWidth = CommonUtils.dpToPx(getResources(), 8);
                for (int i = 0; i < polylines.size(); i++) {
                    ShapeParser.ShapeLine shape = polylines.get(i);
                    PolylineOptions options = new PolylineOptions();
                    for (LatLng point : shape.points) {
                        options.add(point);
                    }
                    // The second width call replaces the first, so lines use the pixel width that
                    // dpToPx gives for 8.
                    options.width(8.0f).zIndex(0.0f).width((float) lineWidth).color(Color.CYAN);
                    map.addPolyline(options);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private class StopInfoAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, which is filled from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Shows the marker's two-line title as styled text.
            TextView view = new TextView(RouteMapActivity.this);
            view.setTextAppearance(RouteMapActivity.this, R.style.Marker_Snippet);
            view.setText(marker.getTitle());
            return view;
        }
    }

    /**
     * Defaults to the first branch when none is selected, titles the screen with the selected
     * branch's name, replaces the markers on the map with that branch's options, and moves the
     * camera on the first call only.
     */
    private void refreshRoute() {
        if (selectedRouteId < 0) {
            selectedRouteId = route.messages.get(0).direction;
        }
        for (RouteBranch branch : route.messages) {
            if (branch.direction == selectedRouteId) {
                titleView.setText(branch.name);
            }
        }
        // Old markers must be removed from the map explicitly, or markers from every branch shown
        // before would remain.
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove(); // remove map marker
            }
        }
        markers = new ArrayList<>();
        // StopLoader builds an options list for every branch direction.
        List<MarkerOptions> opts = markersByRoute.get(selectedRouteId);
        for (MarkerOptions opt : opts) {
            markers.add(map.addMarker(opt));
        }
        if (firstCamera) {
            firstCamera = false;
            if (selectedStop == null) {
                // Without a passed stop, the camera fits every stop inside the fixed box with 36
                // px padding; if none fall inside, build() throws and the caller's catch handles
                // it.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (MarkerOptions opt : opts) {
                    double lon = opt.getPosition().longitude, lat = opt.getPosition().latitude;
                    // only stops inside the Taiwan area count for the bounds
                    if (lon >= 120 && lon <= 122 && lat >= 21 && lat <= 26) {
                        builder.include(opt.getPosition());
                    }
                }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 36));
            } else {
                // Zooms to the passed stop only when the shown branch is its branch, then opens
                // the info window of its marker at stopIndex, since markers follow the branch's
                // stop order.
                if (selectedStop.sub == selectedRouteId) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(stopLatitude, stopLongitude))
                            .zoom(18.0f)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    if (stopIndex >= 0 && stopIndex < markers.size()) {
                        Marker marker = markers.get(stopIndex);
                        marker.showInfoWindow(); // show info window
                    }
                }
            }
        }
    }
}
