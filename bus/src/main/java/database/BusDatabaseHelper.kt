/*
 * Reads and writes the bus data held in one SQLite file: routes with their paths and stops,
 * favourite routes, favourite stops kept in named groups, and a hash for each route. Callers open
 * a handle with openDatabase, pass it to each function and close it themselves; nothing here keeps
 * a handle. getRoute is the one place routes are built from rows, and it fills an in-memory cache
 * by route key. deleteRoutes and clearRoutes empty that cache again, so after insertRoutes the
 * next read loads fresh rows. Route searches leave out the cities set from a preference string.
 */
package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseArray
import android.util.SparseIntArray
import data.StopData
import model.BusRoute
import model.BusStopInfo
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup

/**
 * The local bus data: routes, their paths and their stops, in the database file "bus.db". Each
 * caller opens its own handle and closes it. Routes read once are kept in memory by route key.
 */
object BusDatabaseHelper {

    private const val NAME = "bus.db"
    /**
     * Filled by getRoute on every successful read and emptied by deleteRoutes and clearRoutes.
     * SparseArray is not thread-safe, so every access holds its lock.
     */
    private val cachedRoutes = SparseArray<BusRoute>()

    /** City codes whose routes searches leave out. */
    @Volatile
    private var hiddenCities: List<String> = emptyList()

    /**
     * Schema version 2. A version-1 file is brought up to it by onUpgrade.
     */
    private class OpenHelper(context: Context) : SQLiteOpenHelper(context, NAME, null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE route (route_key INTEGER PRIMARY KEY, id INTEGER, name TEXT, description TEXT, city TEXT)")
            db.execSQL("CREATE TABLE path (route_key INTEGER, path_id INTEGER, name TEXT, PRIMARY KEY (route_key, path_id))")
            db.execSQL("CREATE TABLE stop (route_key INTEGER, path_id INTEGER, sequence INTEGER, stop_id INTEGER, name TEXT, latitude REAL, longitude REAL, transfer TEXT, PRIMARY KEY (route_key, path_id, stop_id))")
            db.execSQL("CREATE TABLE favorite_route (route_key INTEGER PRIMARY KEY, added INTEGER)")
            db.execSQL("CREATE TABLE route_hash (route_key INTEGER PRIMARY KEY, hash INTEGER, release TEXT)")
            // Running the upgrade step here, instead of repeating its statements, gives a new file
            // and an upgraded version-1 file the same stop_group and favorite_stop tables.
            onUpgrade(db, 1, 2)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only files older than version 2 lack the stop-group tables; a file already at
            // version 2 skips this step.
            if (oldVersion < 2) {
                db.execSQL("CREATE TABLE stop_group (id INTEGER PRIMARY KEY, name TEXT)")
                db.execSQL("CREATE TABLE favorite_stop (group_id INTEGER, route_key INTEGER, path_id INTEGER, stop_id INTEGER, added INTEGER, PRIMARY KEY (group_id, route_key, path_id, stop_id))")
            }
        }
    }

    /**
     * Builds a new helper on every call, on the application context, so no activity is held. The
     * caller owns the returned handle and must close it, as DatabaseWriter does with use.
     */
    @JvmStatic
    fun openDatabase(context: Context): SQLiteDatabase = OpenHelper(context.applicationContext).writableDatabase

    /**
     * Reads only the memory cache, never the database, so it returns null for a route not yet read
     * through getRoute or since dropped by a delete.
     */
    @JvmStatic
    fun findCachedRoute(db: SQLiteDatabase, routeKey: Int): BusRoute? = synchronized(cachedRoutes) { cachedRoutes[routeKey] }

    /** The route with its path names, or null when the database does not hold it. */
    @JvmStatic
    fun getRoute(db: SQLiteDatabase, routeKey: Int): BusRoute? {
        // The same one-element argument array serves both queries.
        val args = arrayOf(routeKey.toString())
        val route = db.rawQuery("SELECT id, name, description FROM route WHERE route_key = ?", args).use {
            // Returning from inside use still closes the cursor. Without a route row the path
            // query never runs. A null description becomes an empty string.
            if (!it.moveToFirst()) return null
            BusRoute(it.getInt(0), routeKey, it.getString(1), it.getString(2) ?: "")
        }
        val paths = db.rawQuery("SELECT path_id, name FROM path WHERE route_key = ?", args).use {
            val names = LinkedHashMap<Int, String>()
            // The LinkedHashMap keeps the path names in the order the cursor returns them.
            while (it.moveToNext()) names[it.getInt(0)] = it.getString(1)
            names
        }
        // Every successful read replaces the cached entry, so a read after insertRoutes refreshes
        // the cache.
        return route.copy(pathNames = paths).also { synchronized(cachedRoutes) { cachedRoutes.put(routeKey, it) } }
    }

    @JvmStatic
    fun getStopInfo(db: SQLiteDatabase, routeKey: Int, stopId: Int): BusStopInfo? =
        db.rawQuery(
            "SELECT name, latitude, longitude, transfer, path_id FROM stop WHERE route_key = ? AND stop_id = ?",
            arrayOf(routeKey.toString(), stopId.toString())
        ).use {
            // The stop table's key includes path_id, so one stop id can have a row per path. This
            // reads whichever row the query yields first, with no order asked for, and gives null
            // when there is none.
            if (it.moveToFirst()) BusStopInfo(routeKey, stopId, it.getString(0), it.getDouble(1), it.getDouble(2), it.getString(3), it.getInt(4)) else null
        }

    /** The route's stops, path by path, each path's in order. */
    @JvmStatic
    fun getStops(db: SQLiteDatabase, routeKey: Int): List<BusStopInfo> =
        db.rawQuery(
            "SELECT stop_id, name, latitude, longitude, transfer, path_id FROM stop WHERE route_key = ? ORDER BY path_id, sequence",
            arrayOf(routeKey.toString())
        ).use {
            val stops = ArrayList<BusStopInfo>()
            while (it.moveToNext()) {
                // Each row carries its own path_id, so the flat list can be split back into paths
                // by it.
                stops.add(BusStopInfo(routeKey, it.getInt(0), it.getString(1), it.getDouble(2), it.getDouble(3), it.getString(4), it.getInt(5)))
            }
            stops
        }

    /**
     * The stops that [where] picks (a condition on the stop table, with the parameters [args]),
     * one per name at the mean position of its stops, by name.
     */
    @JvmStatic
    fun findStopPlaces(db: SQLiteDatabase, where: String, args: Array<String>): List<StopData> =
        db.rawQuery("SELECT name, AVG(latitude), AVG(longitude) FROM stop WHERE $where GROUP BY name ORDER BY name", args).use {
            val stops = ArrayList<StopData>()
            // [where] goes into the SQL text as given, and its ? placeholders take [args] in
            // order. The name serves as both id and name, so stops that share a name merge into
            // one place at their average position: latitudes 25.00 and 25.02 give 25.01.
            while (it.moveToNext()) stops.add(StopData(it.getString(0), it.getString(0), it.getDouble(1), it.getDouble(2)))
            stops
        }

    /** Number of routes of each city that has any. */
    @JvmStatic
    fun getCities(db: SQLiteDatabase): Map<String, Int> =
        db.rawQuery("SELECT city, COUNT(*) FROM route WHERE city IS NOT NULL GROUP BY city", null).use {
            // Cities come in the order the grouped query returns them; routes with a null city are
            // not counted.
            val cities = LinkedHashMap<String, Int>()
            while (it.moveToNext()) cities[it.getString(0)] = it.getInt(1)
            cities
        }

    /** The Compose route search's name for [getCities]. */
    @JvmStatic
    fun getRoutes(db: SQLiteDatabase): Map<String, Int> = getCities(db)

    /** The Compose route search's name for [setHiddenCities]. */
    @JvmStatic
    fun setRouteFilter(cities: String) = setHiddenCities(cities)

    /** The cities to leave out, as stored in the preferences: quoted codes separated by commas. */
    @JvmStatic
    fun setHiddenCities(quotedCities: String) {
        // "'A', 'B'" becomes [A, B]. An empty string splits into one empty piece, which the filter
        // drops, so nothing is hidden. The list is replaced whole and the field is volatile, so a
        // search on another thread sees either the old list or the new one.
        hiddenCities = quotedCities.split(",").map { it.trim().removePrefix("'").removeSuffix("'") }.filter { it.isNotEmpty() }
    }

    /**
     * Routes whose [column] ("name" or "description") matches the LIKE [pattern], outside the
     * hidden cities, by name.
     */
    @JvmStatic
    fun findRoutes(db: SQLiteDatabase, column: String, pattern: String): List<BusRoute> {
        // The column name goes into the SQL text, so only these two names pass; any other throws
        // IllegalArgumentException before a query runs.
        require(column == "name" || column == "description")
        // Read once, so the placeholders and the arguments come from the same list even if
        // setHiddenCities runs meanwhile.
        val hidden = hiddenCities
        // Adds one ? per hidden city. With [A, B] this adds " AND (city IS NULL OR city NOT IN
        // (?,?))" and the arguments become [pattern, A, B]. The IS NULL test keeps routes without
        // a city, since NOT IN gives NULL rather than true for them.
        val cityFilter = if (hidden.isEmpty()) "" else " AND (city IS NULL OR city NOT IN (${hidden.joinToString(",") { "?" }}))"
        val args = arrayOf(pattern) + hidden
        val keys = db.rawQuery("SELECT route_key FROM route WHERE $column LIKE ?$cityFilter ORDER BY name", args).use {
            val keys = ArrayList<Int>()
            while (it.moveToNext()) keys.add(it.getInt(0))
            keys
        }
        // Each key is loaded through getRoute, which also caches it; a key whose route row is gone
        // by then is skipped.
        return keys.mapNotNull { getRoute(db, it) }
    }

    /**
     * Oldest first by the added column. A favourite whose route data is no longer stored still
     * gets an entry, built by BusRoute.fromRouteKey.
     */
    @JvmStatic
    fun getFavoriteRoutes(db: SQLiteDatabase): List<BusRoute> =
        db.rawQuery("SELECT route_key FROM favorite_route ORDER BY added", null).use {
            val keys = ArrayList<Int>()
            while (it.moveToNext()) keys.add(it.getInt(0))
            keys
        }.map { getRoute(db, it) ?: BusRoute.fromRouteKey(it) }

    @JvmStatic
    fun isFavoriteRoute(db: SQLiteDatabase, routeKey: Int): Boolean =
        db.rawQuery("SELECT 1 FROM favorite_route WHERE route_key = ?", arrayOf(routeKey.toString())).use { it.moveToFirst() }

    @JvmStatic
    fun setFavoriteRoute(db: SQLiteDatabase, routeKey: Int, favorite: Boolean) {
        if (favorite) {
            // INSERT OR IGNORE leaves an existing favourite's added value, and so its place in the
            // order, unchanged.
            db.execSQL("INSERT OR IGNORE INTO favorite_route VALUES (?, ?)", arrayOf<Any>(routeKey, System.currentTimeMillis()))
        } else {
            db.execSQL("DELETE FROM favorite_route WHERE route_key = ?", arrayOf<Any>(routeKey))
        }
    }

    /** The id of the favourite routes as a route group: they make one group. */
    const val FAVORITE_GROUP_ID = 0

    /** Puts the favourite routes in the order of [routeKeys]; routes added later come after them. */
    @JvmStatic
    fun setFavoriteRouteOrder(db: SQLiteDatabase, routeKeys: List<Int>) {
        // One transaction, so the order applies whole or not at all. Positions start at 0, far
        // below the millisecond times setFavoriteRoute stores. So for [7, 3], route 7 gets 0 and
        // route 3 gets 1, and routes added later, as well as favourites left out of the list, sort
        // after them.
        db.beginTransaction()
        try {
            routeKeys.forEachIndexed { position, routeKey ->
                db.execSQL("UPDATE favorite_route SET added = ? WHERE route_key = ?", arrayOf<Any>(position, routeKey))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The id of the group shown while none is stored: empty, and kept as it is. */
    const val DEFAULT_STOP_GROUP_ID = 0

    /**
     * The favourite stop groups with their stops in the order added, as the account's preference
     * data holds them; without any, the default group, empty, named [defaultName].
     */
    @JvmStatic
    fun getStopGroups(db: SQLiteDatabase, defaultName: String): RemoteStopGroup {
        // Groups come by ascending id. With no stored group, one group with the default id and the
        // given name takes its place, and its stops are still looked up under that id.
        val groups = db.rawQuery("SELECT id, name FROM stop_group ORDER BY id", null).use {
            val list = ArrayList<Pair<Int, String>>()
            while (it.moveToNext()) list.add(it.getInt(0) to it.getString(1))
            list
        }.ifEmpty { listOf(DEFAULT_STOP_GROUP_ID to defaultName) }
        return RemoteStopGroup(groups.map { (id, name) ->
            val stops = db.rawQuery(
                "SELECT route_key, stop_id, path_id FROM favorite_stop WHERE group_id = ? ORDER BY added",
                arrayOf(id.toString())
            ).use {
                val list = ArrayList<RemoteStopGroup.StopGroups.Stop>()
                while (it.moveToNext()) {
                    // The columns come as route_key, stop_id, path_id, in the constructor's order
                    // here. The first value is always empty, and the last is the 1-based position
                    // in the group, so the first stop gets 1.
                    list.add(RemoteStopGroup.StopGroups.Stop("", it.getInt(0), it.getInt(1), it.getInt(2), list.size + 1))
                }
                list
            }
            RemoteStopGroup.StopGroups(id, name, stops)
        })
    }

    /** The id of the stored stop group named [name]; null when there is none. */
    @JvmStatic
    fun findStopGroup(db: SQLiteDatabase, name: String): Int? =
        db.rawQuery("SELECT id FROM stop_group WHERE name = ?", arrayOf(name)).use { if (it.moveToFirst()) it.getInt(0) else null }

    /** The id of the stored stop group named [name], made when there is none. */
    @JvmStatic
    fun findOrAddStopGroup(db: SQLiteDatabase, name: String): Int {
        // An existing group's id is returned as it is, so this call never adds a second row for
        // the same name.
        findStopGroup(db, name)?.let { return it }
        db.execSQL("INSERT INTO stop_group (name) VALUES (?)", arrayOf<Any>(name))
        // id is an INTEGER PRIMARY KEY and so is the rowid; last_insert_rowid on the same handle
        // gives the new group's id.
        return db.rawQuery("SELECT last_insert_rowid()", null).use { it.moveToFirst(); it.getInt(0) }
    }

    @JvmStatic
    fun setFavoriteStop(db: SQLiteDatabase, groupId: Int, stop: BusStopInfo, favorite: Boolean) {
        // A stop without a path id is stored and matched under path 0, so adding it and removing
        // it use the same key.
        val args = arrayOf<Any>(groupId, stop.routeKey, stop.pathId ?: 0, stop.stopId)
        if (favorite) {
            // The current time is appended as the fifth value, for added. INSERT OR IGNORE keeps
            // the first time of a stop already in the group.
            db.execSQL("INSERT OR IGNORE INTO favorite_stop VALUES (?, ?, ?, ?, ?)", args + System.currentTimeMillis())
        } else {
            db.execSQL("DELETE FROM favorite_stop WHERE group_id = ? AND route_key = ? AND path_id = ? AND stop_id = ?", args)
        }
    }

    @JvmStatic
    fun renameStopGroup(db: SQLiteDatabase, groupId: Int, name: String) {
        db.execSQL("UPDATE stop_group SET name = ? WHERE id = ?", arrayOf<Any>(name, groupId))
    }

    /** Removes the group with its stops. */
    @JvmStatic
    fun deleteStopGroup(db: SQLiteDatabase, groupId: Int) {
        db.execSQL("DELETE FROM favorite_stop WHERE group_id = ?", arrayOf<Any>(groupId))
        db.execSQL("DELETE FROM stop_group WHERE id = ?", arrayOf<Any>(groupId))
    }

    /** Removes the routes with their paths and stops; favourites stay. */
    @JvmStatic
    fun deleteRoutes(db: SQLiteDatabase, routeKeys: List<Int>) {
        // Each route's cache entry goes too, so findCachedRoute no longer returns a deleted route.
        // Its route_hash row is left in place.
        for (routeKey in routeKeys) {
            for (table in arrayOf("route", "path", "stop")) {
                db.execSQL("DELETE FROM $table WHERE route_key = ?", arrayOf<Any>(routeKey))
            }
            synchronized(cachedRoutes) { cachedRoutes.remove(routeKey) }
        }
    }

    /** Removes every route with its paths and stops; favourites stay. */
    @JvmStatic
    fun clearRoutes(db: SQLiteDatabase) {
        // Unlike deleteRoutes, this also empties route_hash.
        for (table in arrayOf("route", "path", "stop", "route_hash")) db.execSQL("DELETE FROM $table")
        synchronized(cachedRoutes) { cachedRoutes.clear() }
    }

    /** Writes the routes with their paths and stops, in place of what the database held of them. */
    @JvmStatic
    fun insertRoutes(db: SQLiteDatabase, routes: List<BusRoute>) {
        // Deleting first removes the stale paths and stops of these routes and lets the plain
        // INSERT of each route row pass its primary key. It also evicts them from the cache, so
        // the next getRoute reloads them.
        deleteRoutes(db, routes.map { it.routeKey })
        for (route in routes) {
            db.execSQL("INSERT INTO route VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any?>(route.routeKey, route.id, route.routeName, route.description, route.city))
            for ((pathId, name) in route.pathNames) {
                db.execSQL("INSERT INTO path VALUES (?, ?, ?)", arrayOf<Any>(route.routeKey, pathId, name))
            }
            // Stops are grouped by path, with a null path id counted as 0. sequence is each stop's
            // index within its path, from 0, which getStops orders by. INSERT OR REPLACE keeps the
            // last of any repeated stop id in one path.
            for ((pathId, stops) in route.stops.groupBy { it.pathId ?: 0 }) {
                stops.forEachIndexed { sequence, stop ->
                    db.execSQL("INSERT OR REPLACE INTO stop VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        arrayOf<Any?>(route.routeKey, pathId, sequence, stop.stopId, stop.stopName, stop.latitude, stop.longitude, stop.transferInfo))
                }
            }
        }
    }

    /** The hash of each route's data that the database holds, by route key. */
    @JvmStatic
    fun getRouteHashes(db: SQLiteDatabase): SparseIntArray =
        db.rawQuery("SELECT route_key, hash FROM route_hash", null).use {
            val hashes = SparseIntArray()
            while (it.moveToNext()) hashes.put(it.getInt(0), it.getInt(1))
            hashes
        }

    /** Replaces the route hash list; [release] names the data release the routes came with. */
    @JvmStatic
    fun setRouteHashes(db: SQLiteDatabase, release: String, hashes: SparseIntArray) {
        // The whole list is replaced, not merged, so route keys missing from hashes lose their
        // row. Every row gets the same release. No transaction is opened here; DatabaseWriter
        // wraps the call in one.
        db.execSQL("DELETE FROM route_hash")
        for (i in 0 until hashes.size()) {
            db.execSQL("INSERT INTO route_hash VALUES (?, ?, ?)", arrayOf<Any>(hashes.keyAt(i), hashes.valueAt(i), release))
        }
    }
}
