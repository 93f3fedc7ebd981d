/*
 * Turns a possibly missing episode into session metadata, throwing IllegalArgumentException when
 * the episode is null.
 */
package model

import android.support.v4.media.MediaMetadataCompat

object EpisodeMapper {
    /** A missing episode throws, which the caller's error handler reports. */
    fun map(episode: Episode?): MediaMetadataCompat =
        requireNotNull(episode) { "no such episode" }.toMediaMetadata()
}
