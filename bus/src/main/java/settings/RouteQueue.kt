/*
 * Compares the server's route hashes with those in the local database and sorts the differences
 * into updated and removed sets. load must run first: it reads the local hashes and fills both
 * sets. hasChanges, the two accessors and buildRoutes then read those sets.
 */
package settings

import android.content.Context
import android.util.SparseIntArray
import database.BusDatabaseHelper
import database.DatabaseWriter

/**
 * The routes to update one by one: the server's route hash list set against the one the local
 * database holds. A route whose hash differs, or that the database lacks, is updated; one that the
 * server no longer lists is removed.
 */
class RouteQueue(private val context: Context) {

    private var local = SparseIntArray()
    private val updated = SparseIntArray()
    private val removed = SparseIntArray()

    fun load(serverHashes: SparseIntArray) {
        local = BusDatabaseHelper.openDatabase(context).use { BusDatabaseHelper.getRouteHashes(it) }
        updated.clear()
        // Both sets are cleared so a second load starts fresh.
        removed.clear()
        for (i in 0 until serverHashes.size()) {
            val key = serverHashes.keyAt(i)
            // Example: server {1:10, 2:20} against local {1:10, 2:21, 3:30} gives updated {2:20},
            // then removed {3:30} below.
            if (local.indexOfKey(key) < 0 || local[key] != serverHashes.valueAt(i)) updated.put(key, serverHashes.valueAt(i))
        }
        for (i in 0 until local.size()) {
            if (serverHashes.indexOfKey(local.keyAt(i)) < 0) removed.put(local.keyAt(i), local.valueAt(i))
        }
    }

    fun hasChanges(): Boolean = updated.size() != 0 || removed.size() != 0

    /** Route key to the server's hash. */
    fun updatedRoutes(): SparseIntArray = updated

    /** Route key to the local hash. */
    fun removedRoutes(): SparseIntArray = removed

    /** The hash list once the changes are made; [persist] stores it as the database's too. */
    fun buildRoutes(persist: Boolean, context: Context): SparseIntArray {
        // Works on a clone so the loaded local list stays unchanged.
        val routes = local.clone()
        for (i in 0 until removed.size()) routes.delete(removed.keyAt(i))
        for (i in 0 until updated.size()) routes.put(updated.keyAt(i), updated.valueAt(i))
        if (persist) DatabaseWriter(context).write("", routes)
        return routes
    }
}
