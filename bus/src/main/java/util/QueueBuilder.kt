/*
 * Turns a playlist's metadata into one player source: each entry becomes a progressive media
 * source that reads through the given data source factory, and all of them are concatenated in
 * list order.
 */
package util

import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

object QueueBuilder {
    /** The player's queue: each episode's audio address, title and podcast, in the playlist's order. */
    fun build(list: List<MediaMetadataCompat>, dataSourceFactory: DataSource.Factory): MediaSource {
        val factory = ProgressiveMediaSource.Factory(dataSourceFactory)
        // The mapped sources are spread into the constructor's varargs; each item carries the
        // entry's media id and audio address, with the title and album (the podcast) as its
        // display metadata.
        return ConcatenatingMediaSource(*list.map {
            factory.createMediaSource(
                MediaItem.Builder()
                    .setMediaId(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .setUri(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(it.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                            .setAlbumTitle(it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                            .build()
                    )
                    .build()
            )
        }.toTypedArray())
    }
}
