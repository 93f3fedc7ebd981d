package com.valsatec.android.podcast.service.media.server

import v8.Breadcrumbs
import w8.NavGraph

internal class EpisodeJobLoader(private val list: List<String>?) {
    suspend operator fun invoke(): NavGraph? {

        // Needs exactly two parts: podcast id, then episode id.
        if (list == null || list.size != 2) {
            return null
        }

        return Breadcrumbs.loadEpisode(list[0], list[1])
    }
}
