/*
 * Mutable record of a stop: the fields busId, name, sub and dir, the stop's code and stopName, its
 * order and its coordinates. Instances come only from create or from a Parcel, and compareStop
 * orders them.
 */
package com.weltevio.bustracker.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Stop implements Parcelable, Comparable {
    public String tag;
    public int busId;
    public String name;
    public int sub;
    public String code;
    public int dir;
    public String stopName;
    public int order;
    public double latitude;
    public double longitude;

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * Throws ClassCastException for an argument that is not a Stop.
     */
    @Override
    public int compareTo(Object o) {
        return compareStop((Stop)o);
    }

    private Stop(){}

    public static Stop create(String tag, int busId, String name, int sub, String code, int dir, String stopName, int order, double latitude, double longitude){
        Stop bs = new Stop();
        bs.tag = tag;
        bs.busId = busId;
        bs.name = name;
        bs.sub = sub;
        bs.code = code;
        bs.dir = dir;
        bs.stopName = stopName;
        bs.order = order;
        bs.latitude = latitude;
        bs.longitude = longitude;
        return bs;
    }

    /**
     * Stops with the same busId are ordered by sub, then by order. Stops with different busIds are
     * ordered by name, so two different busIds with the same name compare as 0. Example: same
     * busId and sub with orders 4 and 7 give -3.
     */
    public int compareStop(Stop other){
        if(busId == other.busId){
            if(sub == other.sub){
                return order - other.order;
            } else {
                return sub - other.sub;
            }
        } else {
            return name.compareTo(other.name);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so a new field must be added to
     * both.
     */
    protected Stop(Parcel in) {
        tag = in.readString();
        busId = in.readInt();
        name = in.readString();
        sub = in.readInt();
        code = in.readString();
        dir = in.readInt();
        stopName = in.readString();
        order = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(busId);
        dest.writeString(name);
        dest.writeInt(sub);
        dest.writeString(code);
        dest.writeInt(dir);
        dest.writeString(stopName);
        dest.writeInt(order);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
