/*
 * Mutable holder for one bus on the map: its Maps marker and its ranking and selection fields,
 * with selectedIndex starting at -1.
 */
package com.weltevio.bustracker.models;

public class BusArrival {
    public double longitude;
    public double latitude;
    public String plate;
    public int busId;
    public boolean visible;
    public com.google.android.gms.maps.model.Marker marker;

    public int level;
    public int index;
    public int selectedIndex = -1;
    public int rank;
    public String label;
}
