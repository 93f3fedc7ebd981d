/*
 * Supplies an episode, preferring the one passed in and otherwise asking the service with the
 * entity's podcast and episode ids.
 */
package com.valsatec.android.podcast.service.media.server

import u8.PodcastEntity
import model.Episode

internal class EpisodeFetchJob(
    private val episode: Episode?,
    private val service: PodcastService,
    private val podcastEntity: PodcastEntity
) {

    suspend operator fun invoke(): Episode? {
        return episode ?: service.getEpisode(podcastEntity.podcastId, podcastEntity.episodeId)
    }
}
