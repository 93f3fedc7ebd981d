package i8

import androidx.room.ColumnInfo
import androidx.room.Entity
import j8.BikeViewModel

/** A followed (or unfollowed) item and its follower count, as the follow views show it. */
@Entity(tableName = "FollowDbItem", primaryKeys = ["id", "type"])
data class Breadcrumbs(
    val id: String,
    val type: BikeViewModel,
    val displayName: String?,
    val imageUrl: String?,
    val count: Int,
    @ColumnInfo(name = "isFollowed") val state: FollowState,
    val updateTime: Long
)
