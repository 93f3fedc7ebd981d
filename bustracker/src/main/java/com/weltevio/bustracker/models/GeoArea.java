/*
 * A named place with coordinates, stops and routes. sortByDistance orders a list of places nearest
 * first from a given position, and getKey builds an identifying string from the name and
 * coordinates.
 */
package com.weltevio.bustracker.models;

import android.location.Location;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeoArea {
    public String name;

    public double longitude;
    public double latitude;

    public List<Stop> stops;

    public List<Route> routes;

    /**
     * Sorts the list in place by Location.distanceTo from the given point. Equal distances compare
     * as 0, and Collections.sort is stable, so ties keep their order.
     */
    public static void sortByDistance(List<GeoArea> places,
                                      final double currentLongitude,
                                      final double currentLatitude) {
        final Location origin = new Location("");
        origin.setLatitude(currentLatitude);
        origin.setLongitude(currentLongitude);

        Collections.sort(places, new Comparator<GeoArea>() {
            @Override
            public int compare(GeoArea area, GeoArea other) {
                Location startLocation = new Location("");
                startLocation.setLatitude(area.latitude);
                startLocation.setLongitude(area.longitude);

                Location endLocation = new Location("");
                endLocation.setLatitude(other.latitude);
                endLocation.setLongitude(other.longitude);

                float d1 = origin.distanceTo(startLocation);
                float d2 = origin.distanceTo(endLocation);
                return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
            }
        });
    }

    /**
     * Uses the default locale, so the decimal separator follows the device setting. %f gives six
     * decimals: "A", 121.5 and 25.0 yield "A121.50000025.000000" under a US locale.
     */
    public String getKey() {
        return String.format(Locale.getDefault(), "%s%f%f", name, longitude, latitude);
    }
}
