package com.valsatec.android.podcast.service.media.server

import android.support.v4.media.MediaMetadataCompat
import v8.Breadcrumbs
import w8.NavGraph
import w8.toMediaMetadata

internal class EpisodeMetadataLoader(
    private val episode: NavGraph?,
    private val podcastId: String,
    private val episodeId: String
) {

    suspend operator fun invoke(): MediaMetadataCompat {
        // A supplied episode skips the load; otherwise it is fetched by podcastId and episodeId.
        return (episode ?: Breadcrumbs.loadEpisode(podcastId, episodeId)).toMediaMetadata()
    }
}
