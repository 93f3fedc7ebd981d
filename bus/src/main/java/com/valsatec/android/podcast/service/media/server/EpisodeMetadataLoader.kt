/*
 * Builds media metadata for an episode, using the given episode when present and otherwise loading
 * it by podcast id and episode id before conversion.
 */
package com.valsatec.android.podcast.service.media.server

import android.support.v4.media.MediaMetadataCompat
import repository.Breadcrumbs
import model.Episode
import model.toMediaMetadata

internal class EpisodeMetadataLoader(
    private val episode: Episode?,
    private val podcastId: String,
    private val episodeId: String
) {

    suspend operator fun invoke(): MediaMetadataCompat {
        return (episode ?: Breadcrumbs.loadEpisode(podcastId, episodeId)).toMediaMetadata()
    }
}
