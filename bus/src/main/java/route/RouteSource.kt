/*
 * Downloads and parses the bus data server's route list and single routes. fetchHashList and
 * fetchRoute each fetch one URL from ServerUrls, turn the bytes into text and pass it to the
 * matching parse method. The parse methods are public, so JSON already at hand can be parsed
 * without a fetch. Nothing here catches exceptions, so any failure from the fetch or from org.json
 * reaches the caller.
 */
package route

import android.util.SparseIntArray
import model.BusRoute
import model.BusStopInfo
import network.ServerUrls
import org.json.JSONObject

/**
 * The routes on the bus data server, one by one: the hash list (each route's key and the hash of
 * its data) and each route with its paths and stops, as JSON.
 */
object RouteSource {

    @JvmStatic
    fun fetchHashList(): SparseIntArray = parseHashList(String(ServerUrls.fetch(ServerUrls.hashListUrl())))

    @JvmStatic
    fun fetchRoute(routeKey: Int): BusRoute {
        val route = parseRoute(JSONObject(String(ServerUrls.fetch(ServerUrls.routeUrl(routeKey)))))
        // A body for a different route raises IllegalStateException rather than returning data
        // filed under the wrong key; for example, key 7 coming back when 12 was asked.
        if (route.routeKey != routeKey) throw IllegalStateException("asked for route $routeKey, got ${route.routeKey}")
        return route
    }

    /** {"routeKey": hash, ...} */
    @JvmStatic
    fun parseHashList(json: String): SparseIntArray {
        val list = JSONObject(json)
        val hashes = SparseIntArray()
        // JSON keys are strings and become ints here, so {"12": 345} gives hashes.get(12) == 345.
        // A non-numeric key throws NumberFormatException, and a non-numeric value throws
        // JSONException.
        for (key in list.keys()) hashes.put(key.toInt(), list.getInt(key))
        return hashes
    }

    /**
     * {"key", "id", "name", "description", "city" (may be missing), "paths": [{"id", "name",
     * "stops": [{"id", "name", "lat", "lon", "transfer" (may be missing)}]}]}
     */
    @JvmStatic
    fun parseRoute(json: JSONObject): BusRoute {
        val routeKey = json.getInt("key")
        // LinkedHashMap keeps the paths in server order. A repeated path id overwrites the earlier
        // name, but its stops are still added.
        val pathNames = LinkedHashMap<Int, String>()
        // The stops of all paths go into one flat list in path order, then stop order; each stop
        // carries its path id to tell the paths apart.
        val stops = ArrayList<BusStopInfo>()
        val paths = json.getJSONArray("paths")
        for (i in 0 until paths.length()) {
            val path = paths.getJSONObject(i)
            pathNames[path.getInt("id")] = path.getString("name")
            val pathStops = path.getJSONArray("stops")
            for (j in 0 until pathStops.length()) {
                val stop = pathStops.getJSONObject(j)
                // optString returns an empty string for a missing transfer, and ifEmpty turns that
                // into null, so BusStopInfo sees null rather than an empty string.
                stops.add(BusStopInfo(routeKey, stop.getInt("id"), stop.getString("name"),
                    stop.getDouble("lat"), stop.getDouble("lon"), stop.optString("transfer").ifEmpty { null }, path.getInt("id")))
            }
        }
        // A missing description stays an empty string, while a missing city becomes null like
        // transfer. The required fields key, id, name and paths throw JSONException when absent.
        return BusRoute(json.getInt("id"), routeKey, json.getString("name"), json.optString("description"),
            pathNames, json.optString("city").ifEmpty { null }, stops)
    }
}
