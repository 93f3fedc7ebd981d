/*
 * Runs a paged search through Breadcrumbs and sends its items to the media browser result, writing
 * the next offset and the total back into the caller's extras; with null extras it starts at
 * offset 0 and writes nothing back.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlinx.coroutines.CoroutineScope
import repository.Breadcrumbs

internal suspend fun CoroutineScope.searchCoroutine(
    extras: Bundle?,
    query: String,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) {
    val pageOffset = extras?.getInt("key_page_next_offset") ?: 0
    val model = Breadcrumbs.search(query, pageOffset)
    // A null or non-numeric next offset becomes -1, so "20" gives 20 but null gives -1.
    val nextOffset = model.paging.nextOffset?.toIntOrNull() ?: -1
    extras?.putInt("key_page_next_offset", nextOffset)
    extras?.putInt("key_pagination_results_total", model.paging.total)
    result.sendResult(model.items)
}
