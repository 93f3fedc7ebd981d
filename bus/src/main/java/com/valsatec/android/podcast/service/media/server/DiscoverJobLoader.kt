package com.valsatec.android.podcast.service.media.server

import v8.Breadcrumbs
import w8.PodcastItem

internal class DiscoverJobLoader(private val list: List<String>?) {
    suspend operator fun invoke(): List<PodcastItem>? {

        // Needs exactly one numeric id; non-numeric text throws NumberFormatException.
        if (list == null || list.size != 1) {
            return null
        }

        return Breadcrumbs.loadPlaylist(list[0].toInt())
    }
}
