package com.valsatec.android.podcast.service.media.server

import u8.PodcastEntity
import w8.NavGraph

internal class EpisodeFetchJob(
    private val episode: NavGraph?,
    private val service: PodcastService,
    private val podcastEntity: PodcastEntity
) {

    suspend operator fun invoke(): NavGraph? {
        // The passed-in episode wins; the service is asked only when it is null.
        return episode ?: service.fetchEpisode(podcastEntity.podcastId, podcastEntity.episodeId)
    }
}
