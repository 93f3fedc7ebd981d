/*
 * Keeps the last media items for each media id so later requests can be answered from memory.
 * cacheList sorts a mixed list into podcast and episode entries, and every map access holds the
 * map's lock.
 */
package data

import android.support.v4.media.MediaBrowserCompat.MediaItem
import model.Episode
import model.Podcast

/**
 * The items the service last sent, by media id: an episode's id holds that episode, a podcast's
 * id its episodes.
 */
class MediaCache {
    /**
     * Caching the same id again replaces the earlier list.
     */
    private val items = HashMap<String, List<MediaItem>>()

    fun get(mediaId: String): List<MediaItem>? = synchronized(items) { items[mediaId] }

    fun cacheEpisode(episode: Episode) {
        // A null mediaId throws NullPointerException here.
        synchronized(items) { items[episode.mediaId!!] = listOf(episode) }
    }

    fun cachePodcast(podcast: Podcast) {
        // The podcast's list is stored under one lock, and each episode later under its own, so a
        // reader may briefly find the podcast before its episodes.
        synchronized(items) { items[podcast.mediaId!!] = podcast.episodes }
        podcast.episodes.forEach { cacheEpisode(it) }
    }

    fun cacheList(list: List<MediaItem>) {
        list.forEach {
            // Items that are neither a podcast nor an episode are not cached.
            when (it) {
                is Podcast -> cachePodcast(it)
                is Episode -> cacheEpisode(it)
            }
        }
    }
}
