/*
 * Loads an episode when the list holds exactly two strings, podcast id then episode id; otherwise
 * it returns null.
 */
package com.valsatec.android.podcast.service.media.server

import repository.Breadcrumbs
import model.Episode

internal class EpisodeJobLoader(private val list: List<String>?) {
    suspend operator fun invoke(): Episode? {

        if (list == null || list.size != 2) {
            return null
        }

        return Breadcrumbs.loadEpisode(list[0], list[1])
    }
}
