/*
 * Loads a playlist by the single numeric id in the list; a null list or any other size yields
 * null.
 */
package com.valsatec.android.podcast.service.media.server

import repository.Breadcrumbs
import model.Podcast

internal class DiscoverJobLoader(private val list: List<String>?) {
    suspend operator fun invoke(): List<Podcast>? {

        if (list == null || list.size != 1) {
            return null
        }

        // toInt throws on non-numeric text.
        return Breadcrumbs.loadPlaylist(list[0].toInt())
    }
}
