/*
 * Room access to the follow table keyed by id and type: one-shot reads, flows that emit again on
 * each change, and an upsert. The followed query compares against the name TRUE that the enum
 * converters store.
 */
package i8

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import j8.BikeViewModel
import kotlinx.coroutines.flow.Flow

@Dao
interface FollowDao {
    /**
     * Emits null while no row exists for the pair.
     */
    @Query("SELECT * FROM FollowDbItem WHERE id = :id AND type = :type")
    fun observe(id: String, type: BikeViewModel): Flow<Breadcrumbs?>

    @Query("SELECT * FROM FollowDbItem WHERE id = :id AND type = :type")
    suspend fun get(id: String, type: BikeViewModel): Breadcrumbs?

    /** The followed items of these types, the latest first. */
    @Query("SELECT * FROM FollowDbItem WHERE isFollowed = 'TRUE' AND type IN (:types) ORDER BY updateTime DESC")
    fun observeFollowed(types: List<BikeViewModel>): Flow<List<Breadcrumbs>>

    /**
     * REPLACE makes save an upsert on the (id, type) primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(item: Breadcrumbs)
}
