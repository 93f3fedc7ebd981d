/*
 * Hands out one shared Room database for the app's podcast records, built on the first call from
 * the application context and reused afterwards through double-checked locking.
 */
package db

import android.content.Context
import androidx.room.Room
import com.valsatec.android.podcast.service.database.PodcastDatabase

internal object PodcastDatabaseProvider {
    @Volatile
    private var database: PodcastDatabase? = null

    fun get(context: Context): PodcastDatabase = database ?: synchronized(this) {
        database ?: Room.databaseBuilder(context.applicationContext, PodcastDatabase::class.java, "podcast_records.db")
            .build().also { database = it }
    }
}
