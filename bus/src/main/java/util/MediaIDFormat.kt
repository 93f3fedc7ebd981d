/*
 * Builds media ids by joining a type prefix and its parts with slashes, and reads them back by
 * splitting on the same slash; the prefixes are kept in the MediaType enum.
 */
package util

/**
 * The podcast service's media ids: a type, then its parts, joined by "/", e.g. "episode/p1/e2",
 * "podcast/p1", "discovery/0", "discovery_playlist/0/p1", "discovery_play_records".
 */
object MediaIDFormat {
    enum class MediaType(val prefix: String) {
        EPISODE("episode"),
        PODCAST("podcast"),
        DISCOVERY("discovery"),
        DISCOVERY_PLAYLIST("discovery_playlist"),
        DISCOVERY_PLAY_RECORDS("discovery_play_records"),
        UNKNOWN("")
    }

    const val PLAY_RECORDS = "discovery_play_records"

    fun getIdMediaType(mediaId: String): MediaType {
        val prefix = mediaId.substringBefore('/')
        // The prefix must equal a type's whole prefix, so "discovery_playlist/0/p1" gives
        // DISCOVERY_PLAYLIST, not DISCOVERY; an id without a slash is its own prefix, as the play
        // records id is; UNKNOWN is skipped here and serves only as the fallback.
        return MediaType.values().firstOrNull { it != MediaType.UNKNOWN && it.prefix == prefix } ?: MediaType.UNKNOWN
    }

    /** The parts after the type: podcast and episode id, or a module's index (and id). */
    fun getIdPair(mediaId: String): List<String> = mediaId.split('/').drop(1)

    fun ofEpisode(podcastId: String, episodeId: String) = "${MediaType.EPISODE.prefix}/$podcastId/$episodeId"

    fun ofPodcast(podcastId: String) = "${MediaType.PODCAST.prefix}/$podcastId"

    fun ofDiscovery(moduleIndex: Int) = "${MediaType.DISCOVERY.prefix}/$moduleIndex"

    fun ofDiscoveryPlaylist(moduleIndex: Int, moduleId: String) = "${MediaType.DISCOVERY_PLAYLIST.prefix}/$moduleIndex/$moduleId"
}
