/*
 * Replaces the stored route hash list in one transaction, on a database handle it opens and closes
 * itself.
 */
package database

import android.content.Context
import android.util.SparseIntArray

/** Stores the route hash list that the local database holds, against which updates are checked. */
class DatabaseWriter(private val context: Context) {

    /** [release] names the data release the routes came with; "" for routes updated one by one. */
    fun write(release: String, routes: SparseIntArray) {
        // If setRouteHashes throws, endTransaction runs without the success mark, so the delete
        // and the inserts roll back and the old list stays. use closes the handle either way.
        BusDatabaseHelper.openDatabase(context).use { db ->
            db.beginTransaction()
            try {
                BusDatabaseHelper.setRouteHashes(db, release, routes)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
}
