package model;

/**
 * A stop on a route as the bus data holds it. Kotlin callers read both the fields and the
 * accessor methods of the same name.
 */
public class BusStopInfo {
    public final int routeKey;
    public final int stopId;
    public final String stopName;
    public final double latitude;
    public final double longitude;
    /** The lines that the stop connects to, codes separated by commas; null for none. */
    public final String transferInfo;

    public BusStopInfo(int routeKey, int stopId, String stopName, double latitude, double longitude) {
        this(routeKey, stopId, stopName, latitude, longitude, null);
    }

    public BusStopInfo(int routeKey, int stopId, String stopName, double latitude, double longitude, String transferInfo) {
        this.routeKey = routeKey;
        this.stopId = stopId;
        this.stopName = stopName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.transferInfo = transferInfo;
    }

    public String stopName() {
        return stopName;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public String transferInfo() {
        return transferInfo;
    }
}
