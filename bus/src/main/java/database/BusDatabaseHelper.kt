package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseArray
import model.BusRoute
import model.BusStopInfo

/**
 * The local bus data: routes, their paths and their stops, in the database file "bus.db". Each
 * caller opens its own handle and closes it. Routes read once are kept in memory by route key.
 */
object BusDatabaseHelper {

    private const val NAME = "bus.db"
    private val cachedRoutes = SparseArray<BusRoute>()

    private class OpenHelper(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE route (route_key INTEGER PRIMARY KEY, id INTEGER, name TEXT, description TEXT, city TEXT)")
            db.execSQL("CREATE TABLE path (route_key INTEGER, path_id INTEGER, name TEXT, PRIMARY KEY (route_key, path_id))")
            db.execSQL("CREATE TABLE stop (route_key INTEGER, stop_id INTEGER, name TEXT, latitude REAL, longitude REAL, PRIMARY KEY (route_key, stop_id))")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @JvmStatic
    fun openDatabase(context: Context): SQLiteDatabase = OpenHelper(context.applicationContext).writableDatabase

    @JvmStatic
    fun findCachedRoute(db: SQLiteDatabase, routeKey: Int): BusRoute? = synchronized(cachedRoutes) { cachedRoutes[routeKey] }

    /** The route with its path names, or null when the database does not hold it. */
    @JvmStatic
    fun getRoute(db: SQLiteDatabase, routeKey: Int): BusRoute? {
        val args = arrayOf(routeKey.toString())
        val route = db.rawQuery("SELECT id, name, description FROM route WHERE route_key = ?", args).use {
            if (!it.moveToFirst()) return null
            BusRoute(it.getInt(0), routeKey, it.getString(1), it.getString(2) ?: "")
        }
        val paths = db.rawQuery("SELECT path_id, name FROM path WHERE route_key = ?", args).use {
            val names = LinkedHashMap<Int, String>()
            while (it.moveToNext()) names[it.getInt(0)] = it.getString(1)
            names
        }
        return route.copy(pathNames = paths).also { synchronized(cachedRoutes) { cachedRoutes.put(routeKey, it) } }
    }

    @JvmStatic
    fun getStopInfo(db: SQLiteDatabase, routeKey: Int, stopId: Int): BusStopInfo? =
        db.rawQuery(
            "SELECT name, latitude, longitude FROM stop WHERE route_key = ? AND stop_id = ?",
            arrayOf(routeKey.toString(), stopId.toString())
        ).use {
            if (it.moveToFirst()) BusStopInfo(routeKey, stopId, it.getString(0), it.getDouble(1), it.getDouble(2)) else null
        }
}
