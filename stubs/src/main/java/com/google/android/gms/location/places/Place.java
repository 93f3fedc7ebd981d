// Stand-in for the old Places API's Place (play-services-places is not served): a place that the picker
// hands back.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
