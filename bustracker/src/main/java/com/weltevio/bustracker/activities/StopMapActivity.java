/*
 * onCreate builds a bare container and attaches a SupportMapFragment, whose getMapAsync hands the
 * map to onMapReady. onMapReady sets up controls and listeners, centers on the last known position
 * and draws the first markers. From then on every onCameraIdle rebuilds the markers from
 * BusDatabase for the visible box, and onInfoWindowClick turns a marker back into a stop name and
 * position for PassbyActivity.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.BusDatabase;
import com.weltevio.bustracker.data.LocationTracker;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.List;

/**
 * A map of the bus stops in view, opened from the nearby screen. The stops are read from the bus
 * database whenever the camera comes to rest close enough in; tapping a stop's info window opens
 * the routes passing it.
 */
public class StopMapActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Below this zoom a view holds too many stops to mark, so the map stays empty.
     */
    private static final float MIN_STOP_ZOOM = 15f;

    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("StopMap");

        // The screen is only the map, so its container is built here.
        FrameLayout container = new FrameLayout(this);
        // A fixed id lets findFragmentById find a map fragment the fragment manager restored after
        // recreation.
        container.setId(android.R.id.list);
        setContentView(container);
        setActionBarTitleRes(R.string.action_show_stopmap);

        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(container.getId());
            // A new fragment is added only when none was restored, so recreation does not stack
            // two maps.
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(container.getId(), mapFragment)
                        .commit();
            }
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            showGooglePlayFailedDialog();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer is only turned on with location permission.
        if (CommonUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomControlsEnabled(true);

        map.setOnCameraIdleListener(this);
        map.setOnInfoWindowClickListener(this);

        // Starts at the device's last known position; without one the map keeps its default view
        // until the user moves it.
        Location location = new LocationTracker(this, false).getLocation();
        if (location != null) {
            // Zoom 16 is above MIN_STOP_ZOOM, so stops show at once.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 16f));
        }
        // Called directly so markers are drawn for the starting view without waiting for a camera
        // move.
        onCameraIdle();
    }

    /**
     * Replaces the markers with the stops inside the visible region. A stop name at two positions
     * gets two markers.
     */
    @Override
    public void onCameraIdle() {
        // Clearing first means zooming out below 15 also removes the markers left from the closer
        // view.
        map.clear();
        if (map.getCameraPosition().zoom < MIN_STOP_ZOOM)
            return;

        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        BusDatabase busDatabase = BusDatabase.getInstance();
        SQLiteDatabase db = busDatabase.openDatabase(this);
        try {
            // The box is passed as longitude then latitude of the southwest corner, then the same
            // for the northeast corner.
            List<GeoArea> stops = busDatabase.findStopsInBox(db,
                    bounds.southwest.longitude, bounds.southwest.latitude,
                    bounds.northeast.longitude, bounds.northeast.latitude);
            for (GeoArea stop : stops) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(stop.latitude, stop.longitude))
                        .title(stop.name));
            }
        } finally {
            // Opened on every camera rest and closed in finally, also when the query throws.
            db.close();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker's title and position are all that identify the stop, so they are passed as
        // the "name", "lon" and "lat" extras.
        Intent intent = new Intent(this, PassbyActivity.class);
        intent.putExtra("name", marker.getTitle());
        intent.putExtra("lon", marker.getPosition().longitude);
        intent.putExtra("lat", marker.getPosition().latitude);
        startActivity(intent);
    }
}
