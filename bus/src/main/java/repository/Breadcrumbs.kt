/*
 * Wraps the podcast HTTP API. Every call goes through get, which builds the address from the
 * configured base URL, sends the app name as User-Agent and parses the body as one JSON object;
 * each call blocks, so callers must stay off the main thread. The public methods turn that JSON
 * into models and paging.
 */
package repository

import android.net.Uri
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import model.Episode
import model.Podcast
import org.json.JSONObject
import sdk.AppConfig

/**
 * The podcast API: search, a podcast's page of episodes, an episode, the discover page's
 * playlists. Its base address is AppConfig's podcastApi().baseUrl().
 */
object Breadcrumbs {
    class Paging(val nextOffset: String?, val total: Int)

    class SearchModel(val items: List<Podcast>, val paging: Paging)

    /**
     * Query entries with null values are left out, so loadPodcastPage with a null offset asks for
     * the first page.
     */
    private fun get(path: String, query: Map<String, String?> = emptyMap()): JSONObject {
        val uri = Uri.parse(AppConfig.get().podcastApi().baseUrl() + path).buildUpon()
        query.forEach { (key, value) -> if (value != null) uri.appendQueryParameter(key, value) }
        val connection = URL(uri.build().toString()).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", AppConfig.get().podcastApi().appName())
            // A 404 becomes FileNotFoundException with the path; other error codes fail when
            // inputStream is read.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw FileNotFoundException(path)
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on every path, including failures.
            connection.disconnect()
        }
    }

    /** The podcasts matching every word of the query, one page from offset. */
    fun search(query: String, offset: Int): SearchModel {
        val json = get("/search", mapOf("q" to query, "offset" to offset.toString()))
        val items = json.getJSONArray("items")
        val paging = json.getJSONObject("paging")
        return SearchModel(
            (0 until items.length()).map { Podcast.fromJson(items.getJSONObject(it)) },
            Paging(if (paging.isNull("nextOffset")) null else paging.getString("nextOffset"), paging.getInt("total"))
        )
    }

    /**
     * Ids are URI-encoded so a slash or space inside one stays inside its path segment.
     */
    fun loadEpisode(podcastId: String, episodeId: String): Episode =
        Episode.fromJson(get("/podcasts/${Uri.encode(podcastId)}/episodes/${Uri.encode(episodeId)}"))

    /** The podcast with its episodes from offset (the first page when null). */
    fun loadPodcastPage(podcastId: String, offset: String?): Podcast =
        Podcast.fromJson(get("/podcasts/${Uri.encode(podcastId)}", mapOf("offset" to offset)))

    /** The podcasts of the discover page's module at that index, null past the last module. */
    fun loadPlaylist(index: Int): List<Podcast>? {
        // Each call fetches the whole discover page again, then picks one module.
        val modules = get("/discover").getJSONArray("modules")
        if (index < 0 || index >= modules.length()) return null
        val podcasts = modules.getJSONObject(index).getJSONArray("podcasts")
        return (0 until podcasts.length()).map { Podcast.fromJson(podcasts.getJSONObject(it)) }
    }
}
