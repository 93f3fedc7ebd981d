/*
 * Holds one bus route with a sort key, priority and per-direction branch names, ordered by
 * sortName, then priority, then destination. Instances come from create or from a Parcel, and
 * messages travels through neither, so it must be set before getMessage is used.
 */
package com.weltevio.bustracker.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Route implements Parcelable, Comparable {
    public String id;
    public String code;
    public int type;
    public int direction;
    public String destination;
    public String routeNo;
    public String sortName;
    public int priority;
    public List<RouteBranch> messages;

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @Override
    public int compareTo(Object o) {
        return compareRoute((Route)o);
    }

    /**
     * Returns the name of the first branch whose direction matches, or the fixed fallback text
     * when none matches.
     */
    public String getMessage(int direction){
        String message = "請重新加入";
        for (RouteBranch info : messages){
            if(info.direction == direction){
                message = info.name;
                break;
            }
        }
        return message;
    }

    private Route(){}

    public static Route create(String id, String code, int type, int direction, String destination, String routeNo, String sortName, int priority){
        final Route bus = new Route();
        bus.id = id;
        bus.code = code;
        bus.type = type;
        bus.direction = direction;
        bus.destination = destination;
        bus.routeNo = routeNo;
        bus.sortName = sortName;
        bus.priority = priority;
        return bus;
    }

    /**
     * Example: with equal sortName, priorities 1 and 3 give -2, so the priority-1 route sorts
     * first. Equal priorities fall back to destination order.
     */
    public int compareRoute(Route other){
        if(sortName.equals(other.sortName)){
            if(priority == other.priority){
                return destination.compareTo(other.destination);
            } else {
                return priority - other.priority;
            }
        } else {
            return sortName.compareTo(other.sortName);
        }
    }

    /**
     * Reads in writeToParcel's order, and messages is left null.
     */
    protected Route(Parcel in) {
        id = in.readString();
        code = in.readString();
        type = in.readInt();
        direction = in.readInt();
        destination = in.readString();
        routeNo = in.readString();
        sortName = in.readString();
        priority = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeInt(type);
        dest.writeInt(direction);
        dest.writeString(destination);
        dest.writeString(routeNo);
        dest.writeString(sortName);
        dest.writeInt(priority);
    }
}
