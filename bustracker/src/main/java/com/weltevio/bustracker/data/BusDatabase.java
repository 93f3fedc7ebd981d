/*
 * Keeps the app's local SQLite bus database on the device and reads and writes its routes, paths
 * and stops. A downloaded deflate-compressed database is inflated into a private temp file and
 * renamed to bus_new.new. prepareDatabase, which both open methods call first, moves that file
 * over bus.sqlite, or copies the compressed raw resource when the file is missing or a newer
 * built-in version applies under the zh locale. Query methods take an already open SQLiteDatabase
 * and turn cursors into model objects through shared read helpers. Several route searches also
 * append the provider exclusion clause held in the shared instance.
 */
package com.weltevio.bustracker.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.SparseArray;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.models.GeoArea;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteBranch;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.util.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

/**
 * BusTracker 的主程式資料庫控制類別
 */
public class BusDatabase {
    /**
     * Names in the app's files directory that prepareDatabase deletes at the start of every call,
     * before it promotes any download.
     */
    private static final String[] tempFileNames = new String[]{
        "bus.new",
        "bus.tmp",
    };

    private static BusDatabase m_instance;

    /**
     * Creates the instance on first use; every later caller gets the same object, so a filter set
     * through setExcludedProviders applies to all of them.
     */
    public static BusDatabase getInstance() {
        if (m_instance == null) {
            m_instance = new BusDatabase();
        }
        return m_instance;
    }

    /**
     * Fetches the server's compressed database and stages it as bus_new.new; nothing is opened
     * here, because the next prepareDatabase call swaps it in over bus.sqlite.
     */
    public static void downloadDatabase(Context context, String fc3Url) throws IOException {
        String baseName = "bus_new";
        String tmpName = baseName + ".tmp";

        URLConnection conn = new URL(AppConfig.toServer(fc3Url)).openConnection();
        // Both the read and the connect limits are 10000 ms, and a timeout surfaces as an
        // IOException to the caller.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        InputStream fc3 = conn.getInputStream();
        // Inflates the response while writing it to bus_new.tmp, so a broken transfer leaves only
        // the .tmp name behind.
        copyInflated(new InflaterInputStream(fc3), context.openFileOutput(tmpName, Context.MODE_PRIVATE));
        // The rename comes only after the full copy, so bus_new.new never holds a half-written
        // database when prepareDatabase looks for it.
        context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(baseName + ".new"));
    }

    /**
     * Copies src to dst in 1024-byte chunks until read returns no more bytes, then closes both
     * streams, so callers must not reuse either stream afterwards.
     */
    private static void copyInflated(InputStream src, OutputStream dst) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = src.read(buffer)) > 0) {
            dst.write(buffer, 0, len);
        }

        src.close();
        dst.close();
    }

    /**
     * Empty until setExcludedProviders is called, so the route searches that append it through %s
     * add no extra condition by default.
     */
    private String providerFilter = "";

    private BusDatabase() {
    }

    public void setExcludedProviders(String list) {
        // The list goes into the SQL text verbatim and must already be comma-separated SQL
        // literals; for example 'A','B' yields " and provider not in ('A','B')".
        providerFilter = " and provider not in (" + list + ")";
    }

    /**
     * 開啟主程式資料庫
     * @param context The context
     * @return The database instance
     */
    public SQLiteDatabase openDatabase(Context context) {
        // Runs preparation first so a pending download or a newer built-in copy is already in
        // place when the file is opened.
        prepareDatabase(context);
        return SQLiteDatabase.openDatabase(getDatabasePath(context), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * 開啟主程式資料庫（可寫入）
     * @param context The context
     * @return The database instance
     */
    public SQLiteDatabase openDatabaseForUpdate(Context context) {
        // Goes through the same preparation and opens with the same flags as openDatabase.
        prepareDatabase(context);
        return SQLiteDatabase.openDatabase(getDatabasePath(context), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * 清除主程式資料庫
     * @param context The context
     */
    public synchronized void resetDatabase(Context context) {
        // Removes both the live database and any staged download, so the next prepareDatabase
        // finds no file and copies the built-in one.
        DownloadUtils.deletePath(getDatabasePath(context));
        DownloadUtils.deleteFile(context.getFileStreamPath("bus_new.new"));

        AppSettings settings = new AppSettings(context);
        settings.clearNextUpdateDate();
        // A stored version of 0 marks no data as installed, and the built-in copy then records its
        // own version.
        settings.setLastUpdateVersion(0);
    }

    /**
     * 還原資料庫確認更新版本
     * @param context The context
     */
    public synchronized void prepareDatabase(Context context) {
        // Path of bus.sqlite under the app's databases directory, which both the promotion and the
        // built-in copy write to.
        File file = new File(getDatabasePath(context));

        // 清除臨時檔案
        for (String fileName : tempFileNames) {
            File fileEntry = context.getFileStreamPath(fileName);
            if (fileEntry.exists()) {
                try {
                    fileEntry.delete();
                } catch (Exception ex) {
                }
            }
        }

        // 更新新版本
        File newFile = context.getFileStreamPath("bus_new.new");
        if (newFile.exists()) {
            try {
                // renameTo reports failure through its return value, which is ignored here; the
                // catch only absorbs exceptions thrown by the file call.
                newFile.renameTo(file);
            } catch (Exception ex) {
            }
            // Runs whether or not the rename worked, so a download that could not be moved into
            // place is dropped instead of being retried on every call.
            DownloadUtils.deleteFile(newFile);
        }

        AppSettings prefs = new AppSettings(context);

        // 版本檢查
        int assetVersion = context.getResources().getInteger(R.integer.current_data_version);
        int dataVersion = prefs.getLastUpdateVersion();

        boolean assetNewer = (assetVersion > dataVersion);
        // Only the locale setting "zh" counts as Chinese, so other locales keep their current data
        // even when the built-in version is newer.
        boolean isChinese = prefs.getAppLocale().equals("zh");

        // 若更新內建中文資料庫
        if (!file.exists() || assetNewer && isChinese) {
            File dir = file.getParentFile();
            // The databases directory may not exist yet before any database has been created, and
            // FileOutputStream would fail without it.
            if (!dir.exists()) dir.mkdirs();

            try {
                // 將內嵌 bus.sqlite 複製
                Resources res = context.getResources();
                // The raw resource is looked up by name at run time, and its content is inflated
                // just like a downloaded database.
                int id = res.getIdentifier("bus", "raw",
                        context.getPackageName());
                InputStream is = res.openRawResource(id);

                InflaterInputStream fis = new InflaterInputStream(is);
                // Opened with append false, so any older bus.sqlite is overwritten from the start.
                OutputStream os = new FileOutputStream(file, false);
                copyInflated(fis, os);

                // The version and language are stored only after the copy has finished, so a
                // failed copy leaves the old version and another attempt follows on the next call.
                prefs.setLastUpdateVersion(assetVersion);
                prefs.setCurrentDbLang("zh"); // 內建一定是中文資料庫

                showMessage(context, String.format(Locale.getDefault(),
                        "複製內建資料庫: %d -> %d", dataVersion, assetVersion));
            } catch (IOException ex) {
                // 刪除失敗的資料庫
                DownloadUtils.deleteFile(file);
            }
        }
    }

    private String getDatabasePath(Context context) {
        return context.getDatabasePath("bus.sqlite")
                .getAbsolutePath();
    }

    /**
     * Any failure in the notification is swallowed, so the database preparation never fails
     * because of it.
     */
    private void showMessage(Context context, String msg) {
        try {
            NewsNotifier notifier = new NewsNotifier(context);
            notifier.show("", "", msg, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Each distinct provider maps to itself, which gives callers a key-to-label map whose label is
     * the provider string.
     */
    public HashMap<String, String> getProviders(SQLiteDatabase db) {
        HashMap<String, String> cities = new HashMap<>();

        Cursor cursor = db.rawQuery("select distinct provider from routes", null);
        if (cursor.moveToFirst()) {
            do {
                String display = cursor.getString(0);
                cities.put(display, display);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return cities;
    }

    public SparseArray<Route> loadRoutes(SQLiteDatabase db) {
        SparseArray<Route> routes = new SparseArray<>();

        // Only four columns are read; the other Route fields get empty or zero values, so these
        // objects are lookup entries rather than full routes.
        Cursor cursor = db.rawQuery("select provider,hash_md5,route_key,route_name from routes", null);
        if (cursor.moveToFirst()) {
            do {
                Route route = Route.create(cursor.getString(0), cursor.getString(1),
                    cursor.getInt(2), 0, cursor.getString(3), "", "", 0);
                // Keyed by the Route's type field; SparseArray.put replaces an earlier entry with
                // the same key, so the last row wins.
                routes.put(route.type, route);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return routes;
    }

    public synchronized void deleteRoutes(SQLiteDatabase db, List<Integer> ids) {
        // Starting with -1 keeps the IN list non-empty; for ids [12, 40] it becomes "-1,12,40",
        // and an empty list gives just "-1".
        StringBuilder builder = new StringBuilder("-1");
        for (int id : ids) {
            builder.append(",").append(id);
        }
        String routeKeys = builder.toString();

        // Stops are deleted only outside the Taiwan configuration, matching insertRoutes, which
        // writes stops only in that case.
        if (!AppConfig.isTaiwan()) {
            db.execSQL("delete from stops where route_key in (" + routeKeys + ")");
        }
        db.execSQL("delete from paths where route_key in (" + routeKeys + ")");
        db.execSQL("delete from routes where route_key in (" + routeKeys + ")");
    }

    public synchronized void insertRoutes(SQLiteDatabase db, List<Route> routes) {
        // Each statement is compiled once and re-bound for every row, which avoids parsing the SQL
        // once per insert.
        final String SQL_ROUTE = "insert into routes(provider,hash_md5,route_key,route_id,route_name,description,category,sequence,rtrip) values(?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stmtRoute = db.compileStatement(SQL_ROUTE);

        final String SQL_PATH = "insert into paths(route_key,path_id,path_name) values(?,?,?)";
        SQLiteStatement stmtPath = db.compileStatement(SQL_PATH);

        SQLiteStatement stmtStop = null;
        // stmtStop stays null under the Taiwan configuration, and the loop below uses that null to
        // skip stop inserts.
        if (!AppConfig.isTaiwan()) {
            final String SQL_STOP = "insert into stops(route_key,path_id,stop_id,stop_name,sequence,lon,lat) values(?,?,?,?,?,?,?)";
            stmtStop = db.compileStatement(SQL_STOP);
        }

        for (Route route : routes) {
            stmtRoute.bindString(1, route.id);
            stmtRoute.bindString(2, route.code);
            stmtRoute.bindLong(3, route.type);

            stmtRoute.bindLong(4, route.direction);
            stmtRoute.bindString(5, route.destination);
            stmtRoute.bindString(6, route.routeNo);
            stmtRoute.bindString(7, route.sortName);
            stmtRoute.bindLong(8, route.priority);
            // rtrip is always written as 0 by this method.
            stmtRoute.bindLong(9, 0);
            stmtRoute.executeInsert();

            // Every branch in route.messages gets a paths row, and its stops follow right after it
            // when stop inserts are active.
            for (RouteBranch path : route.messages) {
                stmtPath.bindLong(1, path.id);
                stmtPath.bindLong(2, path.direction);
                stmtPath.bindString(3, path.name);
                stmtPath.executeInsert();

                if (stmtStop == null)
                    continue;

                for (Stop stop : path.stops) {
                    stmtStop.bindLong(1, stop.busId);
                    stmtStop.bindLong(2, stop.sub);
                    stmtStop.bindLong(3, stop.dir);
                    stmtStop.bindString(4, stop.stopName);
                    stmtStop.bindLong(5, stop.order);
                    stmtStop.bindDouble(6, stop.latitude);
                    stmtStop.bindDouble(7, stop.longitude);
                    stmtStop.executeInsert();
                }
            }
        }
    }

    // ============
    // 路線查詢方法
    // ============
    public boolean routeExists(SQLiteDatabase db, int id) {
        boolean exists = false;
        // count() always returns one row, so exists turns true only when at least one routes row
        // has this key.
        Cursor cursor = db.rawQuery("select count(route_key) from routes where route_key=?", new String[] { String.valueOf(id) });
        if (cursor.moveToFirst()) {
            int dbCount = cursor.getInt(0);
            exists = (dbCount > 0);
        }
        cursor.close();

        return exists;
    }

    /**
     * Opens its own connection and closes it in finally, even if the query throws; callers that
     * already hold a database should use queryRoute.
     */
    public Route getRoute(Context context, int id) {
        SQLiteDatabase db = openDatabase(context);
        try {
            return queryRoute(db, id);
        } finally {
            db.close();
        }
    }

    /**
     * 根據路線 ID 查詢路線
     * @return 找到的路線物件
     */
    public Route queryRoute(SQLiteDatabase db, int id) {
        // select * is used because readRoutes finds its columns by name, not by position.
        String query = "select * from routes where route_key=?";
        Cursor cursorRoute = db.rawQuery(query, new String[]{String.valueOf(id)});
        List<Route> routes = readRoutes(cursorRoute);

        Route route;
        // Only the first matching row is used, and its paths are loaded in a second query.
        if (routes.size() > 0) {
            route = routes.get(0);
            route.messages = getPaths(db, id);
        } else {
            // An unknown key yields a placeholder Route carrying the id, -1 values and the name
            // "[路線異動]" with an empty path list, so callers never get null here.
            route = Route.create("", "", id, -1, "[路線異動]", "", "", -1);
            route.messages = new ArrayList<>();
        }
        return route;
    }

    /**
     * 精確比對路線名稱
     * @param db 資料庫
     * @param routeName 要查詢的路線名稱（例如：「307」）
     * @return 一列符合的路線
     */
    public List<Route> findRoutesByExactName(SQLiteDatabase db, String routeName) {
        // Matches the whole name exactly and does not apply providerFilter.
        String query = "select * from routes where route_name=? order by category,sequence,route_name,description";
        Cursor cursor = db.rawQuery(query, new String[] { routeName });
        return readRoutes(cursor);
    }

    /**
     * 根據路線名稱的左側開始比對
     * @param db 資料庫
     * @param key 關鍵字（例如：「30」）
     * @return 一列比對結果
     */
    public List<Route> searchRoutesByPrefix(SQLiteDatabase db, String key) {
        // The same key is checked against both route_name and sequence; for key "30" both
        // parameters become "30%", so "307" matches.
        String query = "select * from routes where (route_name like ? or sequence like ?)%s" +
               " order by category,sequence,route_name,description";
        // Fills %s with providerFilter before the key parameters are bound; when no filter is set
        // the clause vanishes.
        query = String.format(query, providerFilter);
        Cursor cursor = db.rawQuery(query, new String[] { key + "%", key + "%" });
        return readRoutes(cursor);
    }

    /**
     * 根據路線名稱的右側開始比對
     * @param db 資料庫
     * @param key 關鍵字（例如：「線」）
     * @return 一列比對結果
     */
    public List<Route> searchRoutesBySuffix(SQLiteDatabase db, String key) {
        String query = "select * from routes where route_name like ?%s" +
            " order by category,sequence,route_name,description";
        query = String.format(query, providerFilter);
        // The wildcard goes only in front, so key "線" matches names that end with it.
        Cursor cursor = db.rawQuery(query, new String[] { "%" + key });
        return readRoutes(cursor);
    }

    /**
     * 根據路線名稱模糊比對
     * @param db 資料庫
     * @param key 關鍵字（例如：「高」）
     * @return 一列比對結果
     */
    public List<Route> searchRoutesByName(SQLiteDatabase db, String key) {
        String query = "select * from routes where route_name like ?%s" +
            " order by category,sequence,route_name,description";
        query = String.format(query, providerFilter);
        // Wildcards on both sides find the key anywhere in the name.
        Cursor cursor = db.rawQuery(query, new String[] { "%" + key + "%" });
        return readRoutes(cursor);
    }

    /**
     * 以路線類別進行查詢
     * @param db 資料庫
     * @param category 類別
     * @return 一列比對結果
     */
    public List<Route> findRoutesByCategory(SQLiteDatabase db, String category) {
        // category is compared exactly, and providerFilter still applies.
        String query = "select * from routes where category=?%s" +
               " order by category,sequence,route_name,description";
        query = String.format(query, providerFilter);
        Cursor cursor = db.rawQuery(query, new String[] { category });
        return readRoutes(cursor);
    }

    /**
     * 以路線業者進行查詢
     * @param db 資料庫
     * @param operator 業者
     * @return 一列比對結果
     */
    public List<Route> findRoutesByProvider(SQLiteDatabase db, String operator) {
        // A provider passed here is still dropped if setExcludedProviders listed it, since both
        // conditions are ANDed.
        String query = "select * from routes where provider=?%s" +
            " order by category,sequence,route_name,description";
        query = String.format(query, providerFilter);
        Cursor cursor = db.rawQuery(query, new String[] { operator });
        return readRoutes(cursor);
    }

    /**
     * 找出在 (minLon,minLat)-(maxLon,maxLat) 範圍內的上車點之路線
     * @param db 資料庫
     * @param area 查詢標準物件
     * @param delta 查詢範圍
     * @return 一列路線
     */
    public List<Route> findRoutesNearStop(SQLiteDatabase db, GeoArea area, double delta) {
        // Builds a square of ±delta degrees around the area; for longitude 121.5 and delta 0.003
        // the range is 121.497 to 121.503.
        double minLon = area.longitude - delta;
        double maxLon = area.longitude + delta;
        double minLat = area.latitude - delta;
        double maxLat = area.latitude + delta;

        String slon0 = Double.toString(minLon);
        String slon1 = Double.toString(maxLon);
        String slat0 = Double.toString(minLat);
        String slat1 = Double.toString(maxLat);

        // Routes qualify only when a stop with exactly the area's name lies inside the box;
        // providerFilter is not applied to this query.
        String query = "select * from routes where route_key in (select distinct route_key from stops " +
               "where stop_name=? and (lon between ? and ?) and (lat between ? and ?))" +
            " order by category,sequence,route_name";
        Cursor cursor = db.rawQuery(query, new String[] { area.name, slon0, slon1, slat0, slat1 });
        return readRoutes(cursor);
    }

    private List<Route> readRoutes(Cursor cursor) {
        List<Route> routes = new ArrayList<>();

        // Indices are looked up once per cursor so the loop reads by name whatever the column
        // order of select *.
        int idxProvider = cursor.getColumnIndex("provider");
        int idxHash = cursor.getColumnIndex("hash_md5");
        int idxId = cursor.getColumnIndex("route_key");
        int idxDir = cursor.getColumnIndex("route_id");
        int idxName = cursor.getColumnIndex("route_name");
        int idxComment = cursor.getColumnIndex("description");
        int idxCategory = cursor.getColumnIndex("category");
        int idxSequence = cursor.getColumnIndex("sequence");

        // An empty result skips the loop and returns an empty list; the cursor is always closed
        // here, so callers must not touch it afterwards.
        if (cursor.moveToFirst()) {
            do {
                Route route = Route.create(cursor.getString(idxProvider), cursor.getString(idxHash),
                        cursor.getInt(idxId), cursor.getInt(idxDir),
                        cursor.getString(idxName), cursor.getString(idxComment),
                        cursor.getString(idxCategory), cursor.getInt(idxSequence));
                routes.add(route);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return routes;
    }

    // ============
    // 站序查詢方法
    // ============
    public List<RouteBranch> getPaths(SQLiteDatabase db, int routeKey) {
        // The key is formatted straight into the SQL as an integer, so no bind arguments are
        // needed.
        String query = String.format(Locale.getDefault(),
            "select * from paths where route_key=%d order by path_id", routeKey);
        Cursor cursor = db.rawQuery(query, null);
        return readPaths(cursor);
    }

    private List<RouteBranch> readPaths(Cursor cursor) {
        List<RouteBranch> paths = new ArrayList<>();

        // Columns are looked up by name, and the cursor is closed before the list is returned.
        int idxRouteKey = cursor.getColumnIndex("route_key");
        int idxPathId = cursor.getColumnIndex("path_id");
        int idxPathName = cursor.getColumnIndex("path_name");

        if (cursor.moveToFirst()) {
            do {
                RouteBranch path = RouteBranch.create(cursor.getInt(idxRouteKey),
                        cursor.getInt(idxPathId), cursor.getString(idxPathName));
                paths.add(path);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return paths;
    }

    public List<Stop> getStops(SQLiteDatabase db, int routeKey, int pathId) {
        // Joins give each stop its route's provider and name and its path's name; s.* supplies
        // route_key, path_id and sequence from the stops table.
        final String SQL_BUS_STOPS = "select r.provider,r.route_name,p.path_name,s.* " +
               "from stops s join routes r on s.route_key=r.route_key " +
                  "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
               "where s.route_key=%d and s.path_id=%d " +
               "order by s.sequence";

        String query = String.format(Locale.getDefault(), SQL_BUS_STOPS,
                routeKey, pathId);
        Cursor cursor = db.rawQuery(query, null);
        return readStops(cursor);
    }

    public List<Stop> findStopsNear(SQLiteDatabase db, GeoArea area, double delta) {
        // The same ±delta box as findRoutesNearStop, here returning each matching stop row along
        // with its route and path names.
        double minLon = area.longitude - delta;
        double maxLon = area.longitude + delta;
        double minLat = area.latitude - delta;
        double maxLat = area.latitude + delta;

        String slon0 = Double.toString(minLon);
        String slon1 = Double.toString(maxLon);
        String slat0 = Double.toString(minLat);
        String slat1 = Double.toString(maxLat);

        // Results are ordered by route, then path, then stop order, so stops of one route and path
        // appear together.
        final String SQL_BUS_STOPS = "select r.provider,r.route_name,p.path_name,s.* " +
                "from stops s join routes r on s.route_key=r.route_key " +
                   "join paths p on s.route_key=p.route_key and s.path_id=p.path_id " +
                "where stop_name=? and (lon between ? and ?) and (lat between ? and ?)" +
                " order by r.category,r.sequence,r.route_name,s.path_id,s.sequence";

        Cursor cursor = db.rawQuery(SQL_BUS_STOPS, new String[] { area.name, slon0, slon1, slat0, slat1 });
        return readStops(cursor);
    }

    private List<Stop> readStops(Cursor cursor) {
        List<Stop> stops = new ArrayList<>();

        // Serves both stop queries, which return the same columns; every index is found by name,
        // one lookup per cursor.
        int idxProvider = cursor.getColumnIndex("provider");
        int idxRouteKey = cursor.getColumnIndex("route_key");
        int idxRouteName = cursor.getColumnIndex("route_name");
        int idxPathId = cursor.getColumnIndex("path_id");
        int idxPathName = cursor.getColumnIndex("path_name");
        int idxStopId = cursor.getColumnIndex("stop_id");
        int idxStopName = cursor.getColumnIndex("stop_name");
        int idxSequence = cursor.getColumnIndex("sequence");
        int idxLongitude = cursor.getColumnIndex("lon");
        int idxLatitude = cursor.getColumnIndex("lat");

        if (cursor.moveToFirst()) {
            do {
                Stop stop = Stop.create(cursor.getString(idxProvider),
                        cursor.getInt(idxRouteKey), cursor.getString(idxRouteName),
                        cursor.getInt(idxPathId), cursor.getString(idxPathName),
                        cursor.getInt(idxStopId), cursor.getString(idxStopName),
                        cursor.getInt(idxSequence), cursor.getDouble(idxLongitude),
                        cursor.getDouble(idxLatitude));
                stops.add(stop);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stops;
    }

    // 查詢 (lon,lat)±delta 範圍內的站牌之形心
    public List<GeoArea> findStopCentroids(SQLiteDatabase db, double lon, double lat, double delta) {
        // e1 and e2 bound the longitude range and n1 and n2 the latitude range, each ±delta around
        // the given point.
        double e1 = lon - delta;
        double e2 = lon + delta;
        double n1 = lat - delta;
        double n2 = lat + delta;

        String lon1 = Double.toString(e1);
        String lon2 = Double.toString(e2);
        String lat1 = Double.toString(n1);
        String lat2 = Double.toString(n2);

        // Stops that share a name inside the box are merged into one point at the average of their
        // coordinates.
        final String SQL = "select stop_name,avg(lon) as lon, avg(lat) as lat " +
                "from stops where (lon between ? and ?) and (lat between ? and ?) group by stop_name";
        Cursor cursor = db.rawQuery(SQL, new String[] { lon1, lon2, lat1, lat2 });
        return readStopPoints(cursor);
    }

    public List<GeoArea> findStopsInBox(SQLiteDatabase db, double minLon, double minLat, double maxLon, double maxLat) {
        String lonLeft = Double.toString(minLon);
        String lonRight = Double.toString(maxLon);
        String latBottom = Double.toString(minLat);
        String latTop = Double.toString(maxLat);

        // Unlike findStopCentroids, each distinct name and position pair is kept as its own point.
        final String SQL = "select distinct stop_name,lat,lon from stops where (lon between ? and ?) and (lat between ? and ?)";
        Cursor cursor = db.rawQuery(SQL, new String[] { lonLeft, lonRight, latBottom, latTop });
        return readStopPoints(cursor);
    }

    /**
     * Reads rows from both box queries, which return the stop_name, lon and lat columns under
     * those names.
     */
    private List<GeoArea> readStopPoints(Cursor cursor) {
        List<GeoArea> results = new ArrayList<>();
        int idxStopName = cursor.getColumnIndex("stop_name");
        int idxLongitude = cursor.getColumnIndex("lon");
        int idxLatitude = cursor.getColumnIndex("lat");

        if (cursor.moveToFirst()) {
            do {
                GeoArea point = new GeoArea();
                point.name = cursor.getString(idxStopName);
                point.longitude = cursor.getDouble(idxLongitude);
                point.latitude = cursor.getDouble(idxLatitude);
                results.add(point);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    // 計算指定經緯度為中心點之 delta
    public double getScale(double lon, double lat) {
        // Uses the same 500 m distance as getScaleForPoint.
        return computeScale(lon, lat, 500);
    }

    // 計算指定經緯度附近 500 公尺對應的經緯度差
    public double getScaleForPoint(double lon, double lat) {
        return computeScale(lon, lat, 500);
    }

    /**
     * Turns a distance in meters into a degree delta for the box queries, using the local size of
     * a 0.01° step.
     */
    private double computeScale(double lon, double lat, double meters) {
        float res[] = new float[3];
        // res[0] receives the distance in meters from the point to the point 0.01° north and east.
        Location.distanceBetween(lat, lon, lat+0.01, lon+0.01, res);
        float baseRadius = res[0];
        // Scales by proportion: if that step is 1500 m, 500 m gives 0.01 × 500 / 1500 ≈ 0.00333°;
        // a zero distance falls back to 0.01°.
        double delta = (baseRadius > 0) ? 0.01 * meters / baseRadius : 0.01;

        return delta;
    }
}
