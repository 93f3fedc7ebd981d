/*
 * Turns media-browser requests into podcast data. Each fetch builds one loader for its ids and
 * invokes it, suspending until the loader yields a result or null. search instead calls
 * Breadcrumbs directly and keeps its paging state in the caller's Bundle, which it both reads and
 * updates.
 */
package data

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import com.valsatec.android.podcast.service.media.server.DiscoverJobLoader
import com.valsatec.android.podcast.service.media.server.EpisodeJobLoader
import com.valsatec.android.podcast.service.media.server.PlaylistItemLoader
import com.valsatec.android.podcast.service.media.server.PodcastPageLoader
import model.Episode
import model.Podcast
import repository.Breadcrumbs

/**
 * What the podcast service fetches, through the loaders over the podcast API.
 */
object EpisodeService {
    /**
     * A missing podcast or episode id returns null without building a loader; otherwise the loader
     * gets the two ids in that order.
     */
    suspend fun fetch(podcastId: String?, episodeId: String?): Episode? =
        if (podcastId == null || episodeId == null) null else EpisodeJobLoader(listOf(podcastId, episodeId))()

    /** The podcast of idPair[0], with its episodes from the options' next offset. */
    suspend fun fetchPodcast(idPair: List<String>, options: Bundle): Podcast? = PodcastPageLoader(idPair, options)()

    /** The podcasts of the discover module whose index is the only part of idPair. */
    suspend fun fetchDiscovery(idPair: List<String>): List<MediaItem>? = DiscoverJobLoader(idPair)()

    /**
     * The playlist items of the discover module with this index, as media metadata.
     */
    suspend fun fetchDiscoveryPlaylist(moduleIndex: String): List<MediaMetadataCompat>? = PlaylistItemLoader(moduleIndex)()

    /**
     * One page of the podcasts matching the query, from the extras' next offset (0 when absent);
     * the next page's offset (-1 after the last) and the total are written back into the extras.
     */
    fun search(query: String, extras: Bundle?): List<MediaItem> {
        // Bundle.getInt gives 0 for an absent key, so the 0 fallback here is reached only when
        // extras itself is null.
        val model = Breadcrumbs.search(query, extras?.getInt(Podcast.KEY_NEXT_OFFSET) ?: 0)
        // A next offset that is null or not a number becomes -1, while "20" is stored as 20. With
        // null extras nothing is written back.
        extras?.putInt(Podcast.KEY_NEXT_OFFSET, model.paging.nextOffset?.toIntOrNull() ?: -1)
        extras?.putInt(Podcast.KEY_TOTAL, model.paging.total)
        return model.items
    }
}
