/*
 * Loads a podcast page for the first list entry, continuing from the bundle's next offset string;
 * an empty list gives null.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import repository.Breadcrumbs
import model.Podcast

internal class PodcastPageLoader(private val list: List<String>, private val bundle: Bundle) {
    suspend operator fun invoke(): Podcast? {

        if (list.isEmpty()) {
            return null
        }

        return Breadcrumbs.loadPodcastPage(list[0], bundle.getString("key_page_next_offset"))
    }
}
