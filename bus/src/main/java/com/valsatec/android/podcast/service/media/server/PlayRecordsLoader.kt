/*
 * Reads one page of play records from the service's database, using the offset and page size
 * stored in the bundle.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import u8.PodcastEntity

internal class PlayRecordsLoader(private val bundle: Bundle, private val service: PodcastService) {

    suspend operator fun invoke(): List<PodcastEntity>? {

        val offset = bundle.getInt("key_page_next_offset")
        val pageSize = bundle.getInt("key_page_size")

        // Absent keys read as 0, so a page size of 0 returns null; offset 20 and size 10 query
        // records 20 onward, ten at most.
        return if (pageSize > 0) service.episodeRecordsDB.getPodcastDao().getRecords(offset, pageSize) else null
    }
}
