/*
 * Turns every row of a stop cursor into a Stop model. Column positions are looked up once by name
 * and then read row by row. The stop name fills both name fields, and zeros or "" fill the fields
 * a stop search row does not have.
 */
package com.weltevio.bustracker.data;

import android.database.Cursor;

import com.weltevio.bustracker.models.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns stop rows (stop_name, lon, lat, routes) into Stop models that carry the name, the position
 * and, as code, the routes stopping there.
 */
public class StopMapper {

    /**
     * Consumes and closes the cursor; rows keep their query order. The stop name goes into both
     * name and stopName.
     */
    public static List<Stop> toStops(Cursor cursor) {
        List<Stop> stops = new ArrayList<>();

        int idxStopName = cursor.getColumnIndex("stop_name");
        int idxLongitude = cursor.getColumnIndex("lon");
        int idxLatitude = cursor.getColumnIndex("lat");
        int idxRoutes = cursor.getColumnIndex("routes");

        // An empty cursor gives an empty list and is still closed below.
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(idxStopName);
                Stop stop = Stop.create("", 0, name, 0, cursor.getString(idxRoutes), 0, name, 0,
                        cursor.getDouble(idxLatitude), cursor.getDouble(idxLongitude));
                stops.add(stop);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stops;
    }
}
