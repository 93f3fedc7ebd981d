/*
 * Room database at schema version 1 with the single Breadcrumbs entity, using PhoenixAccount as
 * its type converter and exposing FollowDao.
 */
package com.valsatec.android.podcast.follow.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import i8.Breadcrumbs
import i8.FollowDao
import i8.PhoenixAccount

@Database(entities = [Breadcrumbs::class], version = 1, exportSchema = false)
@TypeConverters(PhoenixAccount::class)
abstract class FollowDatabase : RoomDatabase() {
    abstract fun getFollowDao(): FollowDao
}
