/*
 * Checks and fetches the bus data release from the server: [getServerHash] names the current
 * release, [getServerVersion] reads a region's version in it, and [downloadDatabase] replaces the
 * local routes with the region's database. All network and disk work runs on the IO dispatcher,
 * and the settings record the new version only after the routes are in place.
 */
package download

import android.content.Context
import android.util.SparseIntArray
import database.BusDatabaseHelper
import dispatcher.DispatcherProvider
import kotlinx.coroutines.withContext
import model.BusRoute
import network.ServerUrls
import org.json.JSONObject
import route.RouteSource
import settings.ThemeColors
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Downloads the bus data from the data server. The server publishes data releases, named by a hash;
 * a release lists the data version of each region it holds (versions.json, {"twn": 3, ...}) and
 * holds each region's database, {region}.json.gz: gzip-compressed {"version": 3, "routes": [route
 * as RouteSource reads it, with its "hash"]}.
 */
class DatabaseDownloader {

    suspend fun getServerHash(): String = withContext(DispatcherProvider.io()) {
        // Trimmed so that a trailing newline in the served hash does not end up in release URLs.
        String(ServerUrls.fetch(ServerUrls.hashUrl())).trim()
    }

    /** The release's data version for the region; 0 when it holds none for the region. */
    suspend fun getServerVersion(hash: String, region: ThemeColors.Region): Int = withContext(DispatcherProvider.io()) {
        JSONObject(String(ServerUrls.fetch("${ServerUrls.buildUrl(hash)}/versions.json"))).optInt(region.code, 0)
    }

    /**
     * Downloads the region's database of the release at [url] and puts its routes in place of the
     * local ones (favourites stay); gives the number of routes, or the failure.
     */
    suspend fun downloadDatabase(context: Context, url: String, serverVersion: Int, region: ThemeColors.Region): Result<Int> =
        withContext(DispatcherProvider.io()) {
            // Any failure, whether from the network, gzip, JSON, the version check or the
            // database, becomes the failed Result instead of being thrown.
            runCatching {
                val data = GZIPInputStream(ServerUrls.fetch("$url/${region.code}.json.gz").inputStream()).use { it.readBytes() }
                val (routes, hashes) = parseDatabase(JSONObject(String(data)), serverVersion)
                BusDatabaseHelper.openDatabase(context).use { db ->
                    db.beginTransaction()
                    // All three writes are in one transaction: if any of them throws,
                    // endTransaction without success rolls them back and the old routes remain.
                    try {
                        BusDatabaseHelper.clearRoutes(db)
                        BusDatabaseHelper.insertRoutes(db, routes)
                        BusDatabaseHelper.setRouteHashes(db, url, hashes)
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
                // Reached only after the commit, so the saved version never runs ahead of the
                // routes actually stored.
                val settings = ThemeColors(context)
                settings.saveDatabase(serverVersion, region)
                settings.markHashListUpdated()
                notifySuccess(context)
                routes.size
            }
        }

    /** Records that the update check succeeded. */
    fun notifySuccess(context: Context) {
        ThemeColors(context).markChecked()
    }

    companion object {
        /** The routes and their hashes; a database of another version than [version] is refused. */
        @JvmStatic
        fun parseDatabase(json: JSONObject, version: Int): Pair<List<BusRoute>, SparseIntArray> {
            val found = json.getInt("version")
            // A file reporting version 2 when 3 was expected is refused with an IOException before
            // any route is parsed.
            if (found != version) throw IOException("database version $found, expected $version")
            val list = json.getJSONArray("routes")
            val hashes = SparseIntArray()
            val routes = (0 until list.length()).map {
                val route = list.getJSONObject(it)
                // Hashes are keyed by the route's key, and a repeated key keeps the later hash.
                hashes.put(route.getInt("key"), route.getInt("hash"))
                RouteSource.parseRoute(route)
            }
            return routes to hashes
        }
    }
}
