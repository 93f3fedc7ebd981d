/*
 * A Room row whose key is podcast and episode together, so each episode has at most one record.
 */
package u8

import androidx.room.Entity

/**
 * Where an episode was last left, or its whole length once played; updateTime orders the records.
 */
@Entity(tableName = "played_record", primaryKeys = ["podcastId", "episodeId"])
data class PodcastEntity(
    val podcastId: String,
    val episodeId: String,
    val position: Long,
    val updateTime: Long
) {
    companion object {
        private val EMPTY = PodcastEntity("", "", 0, 0)

        /**
         * Always returns the same shared instance, not a new one.
         */
        fun empty() = EMPTY
    }
}
