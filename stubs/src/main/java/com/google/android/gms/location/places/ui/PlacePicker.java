// Stand-in for the old Places API's place picker (play-services-places is not served).
// The picker screen lives in Play services, which this stand-in doesn't have: IntentBuilder.build answers as
// on a device without them. getPlace and getLatLngBounds read a result intent that holds the extras below.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_LAT_LNG = "place_lat_lng";
    static final String EXTRA_BOUNDS = "place_bounds";

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent.getStringExtra(EXTRA_NAME);
        final LatLng latLng = intent.getParcelableExtra(EXTRA_LAT_LNG);
        if (name == null || latLng == null) {
            return null;
        }
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static LatLngBounds getLatLngBounds(Intent intent) {
        return intent.getParcelableExtra(EXTRA_BOUNDS);
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Throws even where Play services are installed, where the library's builder returns
            // the picker's intent, so the bounds set above never reach an intent.
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }
}
