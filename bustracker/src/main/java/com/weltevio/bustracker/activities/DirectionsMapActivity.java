/*
 * Shows the map elements passed in the "elements" parcelable extra and lists those with a
 * non-empty name. onCreate reads the extras and builds the list, while onMapReady draws every
 * element and fits the camera around all of them. Tapping a row moves the camera to that element
 * and highlights the row. The adapter and the click handler both index placedElements, so row i
 * always refers to the same element.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.models.MapElement;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DirectionsMapActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap map;

    /**
     * Every element from the intent; all of them are drawn on the map.
     */
    private ArrayList<MapElement> elements;
    /**
     * Only named elements, in intent order; row i of the list is placedElements.get(i).
     */
    private ArrayList<MapElement> placedElements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPageView("RouteMap");
        setContentView(AppResources.Layout.activity_directionsmap);
        setActionBarTitleRes(AppResources.Strings.directionsmap_title);

        try {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            showGooglePlayFailedDialog();
        }

        // Runs in onCreate, before the onMapReady callback can call draw on any element.
        MapElement.initIcons(this);

        Intent intent = getIntent();
        elements = intent.getParcelableArrayListExtra("elements");
        placedElements = new ArrayList<>();

        for (MapElement element : elements) {
            // A null name is not equal to "", so such an element is still listed.
            if (!"".equals(element.name)) {
                placedElements.add(element);
            }
        }

        MapElementAdapter list = new MapElementAdapter();
        ListView listView = (ListView) findViewById(AppResources.Ids.list_view);
        if (listView != null) {
            listView.setAdapter(list);
            listView.setOnItemClickListener(list);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (CommonUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);

        // Elements are drawn in intent order, including the unnamed ones that have no row.
        for (MapElement element : elements) {
            element.draw(map);
        }

        try {
            // Fits all elements with 36 px padding. If computing or applying the bounds throws,
            // the camera falls back to the first listed element at zoom 16, and only when its kind
            // is 0.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(MapElement.boundsOf(elements), 36));
        } catch (Exception ex) {
            if (placedElements.size() > 0) {
                MapElement element = placedElements.get(0);
                if (element.kind == 0) {
                    CameraPosition cameraPos = new CameraPosition.Builder()
                            .target(new LatLng(element.latitude, element.longitude))
                            .zoom(16.0F)
                            .build();

                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                }
            }
        }
    }

    private class MapElementAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        private class ElementViewHolder {
            public TextView numberText;
            public TextView nameText;
        }

        /**
         * Compared by reference in getView; it stays null until the first tap, so no row is
         * highlighted at first.
         */
        private MapElement selectedElement = null;

        @Override
        public int getCount() {
            return placedElements != null ? placedElements.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return placedElements != null ?
                    placedElements.get(i) :
                    null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(DirectionsMapActivity.this, AppResources.Layout.listitem_number, null);
                ElementViewHolder holder = new ElementViewHolder();
                holder.numberText = (TextView) convertView.findViewById(AppResources.Ids.text_number);
                holder.nameText = (TextView) convertView.findViewById(AppResources.Ids.text_view);
                convertView.setTag(holder);
            }

            MapElement element = placedElements.get(i);

            ElementViewHolder holder = (ElementViewHolder) convertView.getTag();
            // Produces "3." for the third row.
            holder.numberText.setText(String.format(Locale.getDefault(), "%d%s", i + 1, "."));
            holder.nameText.setText(element.name);

            // Background is set on every bind because a recycled view may carry the highlight from
            // another row.
            if (selectedElement == element) {
                convertView.setBackgroundResource(AppResources.DrawableRes.listitem_selected);
            } else {
                convertView.setBackgroundResource(AppResources.DrawableRes.listitem_default);
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            MapElement element = placedElements.get(i);

            // Kind-0 elements centre on their point at zoom 16; any other kind fits its own bounds
            // with 36 px padding.
            if (map != null && element.kind == 0) {
                CameraPosition cameraPos = new CameraPosition.Builder()
                        .target(new LatLng(element.latitude, element.longitude))
                        .zoom(16.0F)
                        .build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
            } else if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(MapElement.boundsOfOne(element), 36));
            }

            selectedElement = element;
            // Rebinding all rows moves the highlight from the old row to the tapped one.
            notifyDataSetChanged();
        }
    }
}
