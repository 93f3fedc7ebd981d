/*
 * Runs stop searches on the stops table through a connection from BusDatabase. The caller opens
 * the connection with openDatabase, runs searchStopNames or queryStops on it and closes it
 * afterwards. queryStops leaves its cursor open for the caller, typically StopMapper.toStops. The
 * singleton holds no state besides itself.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Stop-name searches on the stops table of the main bus database. The database itself, its file
 * and its updates belong to BusDatabase, which opens it here.
 */
public class StopDatabase {
    private static StopDatabase m_instance;

    /**
     * Created on first call; every caller then shares this one instance.
     */
    public static StopDatabase getInstance() {
        // The lazy creation is not locked, so it relies on callers reaching it from one thread.
        if (m_instance == null) {
            m_instance = new StopDatabase();
        }
        return m_instance;
    }

    private StopDatabase() {
    }

    /**
     * The same connection BusDatabase.openDatabase gives; the caller closes it.
     */
    public SQLiteDatabase openDatabase(Context context) {
        return BusDatabase.getInstance().openDatabase(context);
    }

    /**
     * Distinct stop names containing the query, in name order. A blank query gives an empty list.
     */
    public List<String> searchStopNames(SQLiteDatabase db, String query) {
        List<String> names = new ArrayList<>();
        if (query == null || query.trim().length() == 0)
            return names;

        // The trimmed query is wrapped in % on both sides, so "  板 " searches for "%板%". A % or _
        // typed by the user also acts as a wildcard.
        Cursor cursor = db.rawQuery("select distinct stop_name from stops where stop_name like ? order by stop_name",
                new String[] { "%" + query.trim() + "%" });
        if (cursor.moveToFirst()) {
            do {
                names.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so only the plain list of names leaves this method.
        cursor.close();
        return names;
    }

    /**
     * One row per distinct position of the named stop, with the columns stop_name, lon, lat and
     * routes (the routes and directions stopping there, such as "307 往板橋").
     * The caller reads and closes the cursor, e.g. through StopMapper.toStops.
     */
    public Cursor queryStops(SQLiteDatabase db, String stopName) {
        // Grouping by name and position merges every route and path that serves the same point
        // into one row. The join on paths uses both route_key and path_id, so each route's own
        // path_name is picked.
        return db.rawQuery("select stop_name,lon,lat,group_concat(route_name || ' ' || path_name, '、') as routes"
                + " from stops join routes using (route_key) join paths using (route_key, path_id)"
                + " where stop_name=? group by stop_name,lon,lat",
                new String[] { stopName });
    }
}
