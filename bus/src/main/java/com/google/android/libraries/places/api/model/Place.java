package com.google.android.libraries.places.api.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Places SDK's Place (com.google.android.libraries.places:places, which Maven
 * Central does not serve): a place that a place picker or search returns, with only the members
 * that the app reads. It lives in this module, not in stubs/, because it returns the Maps SDK's
 * LatLng from an AAR.
 */
public abstract class Place {
    @Nullable
    public abstract String getId();

    @Nullable
    public abstract String getName();

    @Nullable
    public abstract LatLng getLatLng();

    @Nullable
    public abstract String getAddress();
}
