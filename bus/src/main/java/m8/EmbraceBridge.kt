/*
 * Wraps the follow DAO of a Room database that is opened from the app context on first use. follow
 * and unfollow read the current row and return false when nothing would change. Otherwise they
 * save a row with the adjusted count, the new state and the current time. observe and followed
 * hand out the DAO's flows.
 */
package m8

import androidx.room.Room
import com.valsatec.android.podcast.follow.db.FollowDatabase
import i8.Breadcrumbs
import i8.FollowState
import j8.BikeViewModel
import j8.FollowItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import sdk.AppConfig

/**
 * The follow list, kept in the follow database: follows and unfollows (each answering whether
 * it changed anything), and the state of an item or of all followed ones.
 */
object EmbraceBridge {
    /**
     * Built on first access, so the database opens only when a method or flow first needs it;
     * AppConfig must be able to give a context by then.
     */
    private val dao by lazy {
        Room.databaseBuilder(AppConfig.get().context, FollowDatabase::class.java, "podcast_follow.db").build().getFollowDao()
    }

    suspend fun follow(item: FollowItem): Boolean {
        val current = dao.get(item.id, item.type)
        // Already followed: the count is not raised a second time.
        if (current?.state == FollowState.TRUE) return false
        // The count grows from the stored row's count, or from the item's own count when there is
        // no row. For example, an item count of 12 with no row saves 13.
        dao.save(Breadcrumbs(item.id, item.type, item.displayName, item.imageUrl, (current?.count ?: item.count) + 1,
            FollowState.TRUE, System.currentTimeMillis()))
        return true
    }

    suspend fun unfollow(id: String, type: BikeViewModel): Boolean {
        val current = dao.get(id, type)
        // A missing row, or one whose state is not TRUE, leaves nothing to undo, so the count is
        // left alone.
        if (current?.state != FollowState.TRUE) return false
        // The count never drops below zero: a stored 0 stays 0.
        dao.save(current.copy(count = maxOf(current.count - 1, 0), state = FollowState.FALSE, updateTime = System.currentTimeMillis()))
        return true
    }

    /** The item's follow state; one never followed is FALSE with the item's own count. */
    fun observe(item: FollowItem): Flow<Breadcrumbs> = dao.observe(item.id, item.type).map {
        it ?: Breadcrumbs(item.id, item.type, item.displayName, item.imageUrl, item.count, FollowState.FALSE, 0)
    }

    /**
     * The types go straight to the DAO, whose query decides which rows count as followed.
     */
    fun followed(types: List<BikeViewModel>): Flow<List<Breadcrumbs>> = dao.observeFollowed(types)
}
