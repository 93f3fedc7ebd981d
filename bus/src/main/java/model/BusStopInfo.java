/*
 * An immutable stop record. Every constructor chains into the seven-argument one, which fills a
 * missing transfer string or path with null. It is Parcelable: writeToParcel and CREATOR must keep
 * the same field order, and the path id goes through writeValue so that a null survives the round
 * trip. The record-style and getter-style accessors return the same fields, for callers that
 * expect either form.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop on a route as the bus data holds it. Kotlin callers read both the fields and the
 * accessor methods of the same name.
 */
public class BusStopInfo implements Parcelable {
    public final int routeKey;
    public final int stopId;
    public final String stopName;
    public final double latitude;
    public final double longitude;
    /** The lines that the stop connects to, codes separated by commas; null for none. */
    public final String transferInfo;
    /** The path (direction) the stop was picked on; null when none was. */
    public final Integer pathId;

    public BusStopInfo(int routeKey, int stopId, String stopName, double latitude, double longitude) {
        // No transfers and no path.
        this(routeKey, stopId, stopName, latitude, longitude, null);
    }

    public BusStopInfo(int routeKey, int stopId, String stopName, double latitude, double longitude, String transferInfo) {
        // No path: pathId stays null, so BusRoute.directions places this stop in no direction.
        this(routeKey, stopId, stopName, latitude, longitude, transferInfo, null);
    }

    /**
     * A stop known by its route, stop and path ids, as the tracker hands a bus's stop to the route
     * screen: its names and the route's, the transfers and the position may be empty.
     */
    public BusStopInfo(String routeName, int routeKey, String routeDescription, int stopId, String stopName, int pathId,
                       String transferInfo, int sequence, double latitude, double longitude) {
        // transferInfo must not be null here, since isEmpty is called on it. An empty string
        // becomes null, which is how the other constructors mark no transfers. The int path id is
        // boxed.
        this(routeKey, stopId, stopName, latitude, longitude, transferInfo.isEmpty() ? null : transferInfo, pathId);
    }

    public BusStopInfo(int routeKey, int stopId, String stopName, double latitude, double longitude, String transferInfo, Integer pathId) {
        this.routeKey = routeKey;
        this.stopId = stopId;
        this.stopName = stopName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.transferInfo = transferInfo;
        this.pathId = pathId;
    }

    public int routeKey() {
        return routeKey;
    }

    public int stopId() {
        return stopId;
    }

    public Integer pathId() {
        return pathId;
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

    public int getRouteKey() {
        return routeKey;
    }

    public Integer getPathId() {
        return pathId;
    }

    /**
     * Returns the stop's name, not the route's.
     */
    public String getName() {
        return stopName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the value is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(routeKey);
        dest.writeInt(stopId);
        dest.writeString(stopName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // writeString accepts null and readString returns it, so a stop without transfers is still
        // null after a round trip.
        dest.writeString(transferInfo);
        // writeValue records the type, so a null path id reads back as null rather than 0.
        dest.writeValue(pathId);
    }

    public static final Creator<BusStopInfo> CREATOR = new Creator<BusStopInfo>() {
        @Override
        public BusStopInfo createFromParcel(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them: route key, stop id,
            // name, latitude, longitude, transfers, path. A change to one side must be made to the
            // other.
            return new BusStopInfo(in.readInt(), in.readInt(), in.readString(), in.readDouble(), in.readDouble(),
                    in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()));
        }

        @Override
        public BusStopInfo[] newArray(int size) {
            // A new array holds only nulls, to be filled by the caller.
            return new BusStopInfo[size];
        }
    };
}
