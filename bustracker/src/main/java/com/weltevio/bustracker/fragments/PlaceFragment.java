/*
 * An input row for one place, such as a start point, destination or location filter. Tapping the
 * row opens PlacePickerActivity (request 100), which returns a name and a place id. The map button
 * opens PlacePicker (request 101), which returns coordinates and bounds. The row's state is its
 * text, placeId, latLng and bounds; buildQuery turns that state into a query string, and saveState
 * and loadState keep it in SharedPreferences under key-prefixed names. The listener is told about
 * clears and text selections right away, and about map picks on the next onResume. setKey must be
 * called before saving or loading, and the text setters need the view to exist.
 */
package com.weltevio.bustracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.PlacePickerActivity;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.util.CommonUtils;

import java.util.Locale;

public class PlaceFragment extends Fragment implements View.OnClickListener {
    /**
     * Prefixes the preference names and chooses the purpose text. While it is null, saving and
     * loading do nothing.
     */
    private String key;
    private TextView headerView;
    private TextView placeView;
    /**
     * An empty string means no place id. "UNKNOWN_PLACE" marks a free-text name that has no id.
     */
    private String placeId = "";
    private LatLng latLng;
    private LatLngBounds bounds;
    /**
     * Set by a map pick in onActivityResult and consumed by the next onResume.
     */
    private boolean pendingLookup = false;
    private PlaceFragmentListener listener;

    // Exchanges the selected places of the two fragments.
    public static void swap(PlaceFragment left, PlaceFragment right) {
        String leftPlaceText = left.placeView.getText().toString();
        String leftPlaceId = left.placeId;
        LatLng leftLatLng = left.latLng;
        LatLngBounds leftBounds = left.bounds;
        left.placeView.setText(right.placeView.getText().toString());
        left.placeId = right.placeId;
        left.latLng = right.latLng;
        left.bounds = right.bounds;
        right.placeView.setText(leftPlaceText);
        right.placeId = leftPlaceId;
        right.latLng = leftLatLng;
        right.bounds = leftBounds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.fragment_place, parent, false);
        view.setOnClickListener(this);
        headerView = (TextView) view.findViewById(AppResources.Ids.text_header);
        placeView = (TextView) view.findViewById(AppResources.Ids.text_place);
        ImageButton clearButton = (ImageButton) view.findViewById(AppResources.Ids.button_clear);
        clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing keeps latLng and bounds. getLongitude and getLatitude still
                        // return the default value, because they check for empty text first.
                        setPlaceText("");
                        placeId = "";
                        if (listener != null) {
                            listener.onPlaceCleared(PlaceFragment.this);
                        }
                    }
                }
        );
        IconDrawable clearDrawable = new IconDrawable(getContext(), IoniconsIcons.ion_ios_close);
        clearDrawable.colorRes(AppResources.ColorRes.app_color_accent);
        clearDrawable.sizeDp(28);
        clearButton.setImageDrawable(clearDrawable);
        ImageButton mapButton = (ImageButton) view.findViewById(AppResources.Ids.button_map);
        mapButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        LatLngBounds bounds = PlaceFragment.this.bounds;
                        // The picker is limited to the previous bounds only while the row still
                        // shows text.
                        if (bounds != null && PlaceFragment.this.getPlaceText().length() > 0) {
                            builder.setLatLngBounds(bounds);
                        }
                        try {
                            Intent intent = builder.build(getActivity());
                            // Request code 101 matches the map branch in onActivityResult.
                            PlaceFragment.this.startActivityForResult(intent, 101);
                        } catch (Exception e) {
                        }
                   }
            }
        );
        IconDrawable mapDrawable = new IconDrawable(getContext(), IoniconsIcons.ion_ios_navigate);
        mapDrawable.colorRes(AppResources.ColorRes.app_color_accent);
        mapDrawable.sizeDp(28);
        mapButton.setImageDrawable(mapDrawable);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location is reported here rather than in onActivityResult, which runs before
        // onResume. The coordinates come from the latLng that the map pick stored.
        if (pendingLookup && listener != null) {
            pendingLookup = false;
            double lng = getLongitude();
            double lat = getLatitude();
            listener.onLocationPicked(this, lng, lat);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                String placeName = data.getStringExtra("name");
                setPlaceText(placeName);
                placeId = data.getStringExtra("placeId");
                if (listener != null) {
                    // "UNKNOWN_PLACE" means the picker returned only a name, so the listener gets
                    // just that name.
                    if (placeId.equals("UNKNOWN_PLACE")) {
                        listener.onPlaceNameSelected(this, placeName);
                    } else {
                        listener.onPlaceIdSelected(this, placeId, placeName);
                    }
                }
            } else if (requestCode == 101) {
                Place place = PlacePicker.getPlace(getContext(), data);
                // A map pick clears the place id, so buildQuery falls through to the picked
                // coordinates.
                placeId = "";
                placeView.setText(place.getName());
                bounds = PlacePicker.getLatLngBounds(data);
                latLng = place.getLatLng();
                pendingLookup = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The purpose text depends on the key. An unrecognised key sends an empty purpose.
        String purpose = "";
        if (key == null) {
            purpose = AppConfig.isChinese() ? "查詢地名" : "Query location";
        } else {
            if (key.equals("src")) {
                purpose = AppConfig.isChinese() ? "查詢起點" : "Query start location";
            } else if (key.equals("dst")) {
                purpose = AppConfig.isChinese() ? "查詢終點" : "Query destination";
            } else if (key.equals("location")) {
                purpose = AppConfig.isChinese() ? "變更我的位置" : "Change my location";
            } else if (key.equals("filter")) {
                purpose = AppConfig.isChinese() ? "依目的地篩選路線" : "Filter routes by destination";
            }
        }
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        intent.putExtra("purpose", purpose);
        startActivityForResult(intent, 100);
    }

    public void loadState(SharedPreferences settings) {
        if (key == null) return;
        String placeText = settings.getString(key + "_place_text", "");
        String placeIdStr = settings.getString(key + "_place_placeid", "");
        // Coordinates are stored as floats, so precision beyond about seven significant digits is
        // lost on the round trip.
        double lng = (double) settings.getFloat(key + "_place_lon", (float) CommonUtils.defaultValue);
        double lat = (double) settings.getFloat(key + "_place_lat", (float) CommonUtils.defaultValue);
        setPlaceText(placeText);
        placeId = placeIdStr;
        if (lng == CommonUtils.defaultValue || lat == CommonUtils.defaultValue) {
            latLng = null;
            bounds = null;
        } else {
            LatLng pos = new LatLng(lat, lng);
            // Bounds are a box of 0.003 degrees on each side of the point. For example, a latitude
            // of 25.0 gives a span from 24.997 to 25.003.
            LatLng southwest = new LatLng(lat - 0.003, lng - 0.003);
            LatLng northeast = new LatLng(lat + 0.003, lng + 0.003);
            latLng = pos;
            bounds = new LatLngBounds(southwest, northeast);
        }
    }

    public void saveState(SharedPreferences settings) {
        if (key == null) return;
        // With empty text these are the default values, which loadState later treats as having no
        // location.
        double lng = getLongitude();
        double lat = getLatitude();
        settings.edit()
                .putString(key + "_place_text", getPlaceText())
                .putString(key + "_place_placeid", placeId)
                .putFloat(key + "_place_lon", (float) lng)
                .putFloat(key + "_place_lat", (float) lat)
                .apply();
    }

    public void setListener(PlaceFragmentListener listener) {
        this.listener = listener;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHeaderText(int textId) {
        headerView.setText(textId);
    }

    public void setHint(int textId) {
        placeView.setHint(textId);
    }

    public void setPlaceText(String placeText) {
        placeView.setText(placeText);
    }

    /**
     * Priority order: a real place id becomes "place_id:<id>", and an unknown place uses its text.
     * Otherwise valid stored coordinates are used, then the given device location, and finally
     * "0,0". Coordinates are written latitude first with six decimals, so lat 25.04 and lng 121.5
     * give "25.040000,121.500000".
     */
    public String buildQuery(Location location) {
        double lng = getLongitude();
        double lat = getLatitude();
        if (placeId != null && placeId.length() > 0) {
            if (placeId.equals("UNKNOWN_PLACE")) {
                return placeView.getText().toString();
            } else {
                return "place_id:" + placeId;
            }
        } else if (lng != CommonUtils.defaultValue && lat != CommonUtils.defaultValue) {
            return String.format(Locale.US, "%f,%f", lat, lng);
        } else if (location != null) {
            lng = location.getLongitude();
            lat = location.getLatitude();
            return String.format(Locale.US, "%f,%f", lat, lng);
        }
        return "0,0";
    }

    public boolean isUnknownPlace() {
        return (placeId != null && placeId.equals("UNKNOWN_PLACE"));
    }

    public String getPlaceText() {
        return placeView.getText().toString().trim();
    }

    /**
     * Returns the default value when the text is empty, when no latLng is set, or when the
     * longitude is outside -180 to 180. getLatitude applies the same rules with the range -90 to
     * 90.
     */
    public double getLongitude() {
        String placeText = getPlaceText();
        if (placeText.length() == 0) {
            return CommonUtils.defaultValue;
        } else if (latLng != null) {
            if (latLng.longitude <= 180.0 && latLng.longitude >= -180.0) {
                return latLng.longitude;
            }
        }
        return CommonUtils.defaultValue;
    }

    public double getLatitude() {
        String placeText = getPlaceText();
        if (placeText.length() == 0) {
            return CommonUtils.defaultValue;
        } else if (latLng != null) {
            if (latLng.latitude <= 90.0 && latLng.latitude >= -90.0) {
                return latLng.latitude;
            }
        }
        return CommonUtils.defaultValue;
    }

    /**
     * Callbacks for clearing the row, choosing a place by id or by name, and picking a point on
     * the map.
     */
    public interface PlaceFragmentListener {
        public void onPlaceCleared(PlaceFragment fragment);
        public void onPlaceIdSelected(PlaceFragment fragment, String placeId, String placeName);
        public void onPlaceNameSelected(PlaceFragment fragment, String placeName);
        public void onLocationPicked(PlaceFragment fragment, double longitude, double latitude);
    }
}
