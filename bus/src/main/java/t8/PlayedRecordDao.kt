/*
 * Room data access for played_record rows (PodcastEntity). It pages them newest first by
 * updateTime, and save overwrites any row with the same primary key instead of failing.
 */
package t8

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import u8.PodcastEntity

@Dao
interface PlayedRecordDao {
    /** The latest records first; a negative limit means all, a negative offset none skipped. */
    @Query("SELECT * FROM played_record ORDER BY updateTime DESC LIMIT :limit OFFSET :offset")
    fun getRecords(offset: Int, limit: Int): List<PodcastEntity>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(entity: PodcastEntity)
}
