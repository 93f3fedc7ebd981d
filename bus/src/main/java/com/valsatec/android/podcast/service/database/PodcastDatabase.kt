/*
 * Room database at schema version 1 with one entity table, reached through a single generated DAO
 * getter.
 */
package com.valsatec.android.podcast.service.database

import androidx.room.Database
import androidx.room.RoomDatabase
import t8.PlayedRecordDao
import u8.PodcastEntity

@Database(entities = [PodcastEntity::class], version = 1)
internal abstract class PodcastDatabase : RoomDatabase() {
    /**
     * Room generates this getter's body.
     */
    abstract fun getPodcastDao(): PlayedRecordDao
}
