/*
 * Makes a podcast a browsable media-browser item whose description extras carry its author,
 * follower count, one page of episodes and the paging values. fromJson builds the podcast and its
 * episodes from one JSON object, handing each episode the podcast's title. toMediaMetadataList
 * turns the page's episodes into session metadata, in order.
 */
package model

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import org.json.JSONObject
import util.MediaIDFormat

/**
 * A podcast with one page of its episodes. Its description's extras carry the author, the
 * follower count, the episodes and where their next page starts, for browser clients.
 */
class Podcast(
    val podcastId: String,
    val title: String,
    val author: String,
    val text: String,
    val imageUrl: String?,
    val followers: Int,
    val episodes: List<Episode>,
    val nextOffset: String?,
    val total: Int
) : MediaBrowserCompat.MediaItem(describe(podcastId, title, author, text, imageUrl, followers, episodes, nextOffset, total), FLAG_BROWSABLE) {

    companion object {
        const val KEY_AUTHOR = "author"
        const val KEY_FOLLOWERS = "followers"
        const val KEY_EPISODES = "episodes"
        /**
         * Readers of the extras should use these constants, because the key strings differ from
         * the JSON names.
         */
        const val KEY_NEXT_OFFSET = "key_page_next_offset"
        const val KEY_TOTAL = "key_pagination_results_total"

        private fun describe(podcastId: String, title: String, author: String, text: String, imageUrl: String?, followers: Int,
                             episodes: List<Episode>, nextOffset: String?, total: Int): MediaDescriptionCompat =
            MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDFormat.ofPodcast(podcastId))
                .setTitle(title)
                .setSubtitle(author)
                .setDescription(text)
                .setIconUri(imageUrl?.let { Uri.parse(it) })
                .setExtras(Bundle().apply {
                    putString(KEY_AUTHOR, author)
                    putInt(KEY_FOLLOWERS, followers)
                    // Episodes are MediaItems and so Parcelable, which lets the page travel in the
                    // extras. They are put in an ArrayList because putParcelableArrayList takes
                    // one.
                    putParcelableArrayList(KEY_EPISODES, ArrayList<MediaBrowserCompat.MediaItem>(episodes))
                    // Null when the JSON gave no next offset.
                    putString(KEY_NEXT_OFFSET, nextOffset)
                    putInt(KEY_TOTAL, total)
                })
                .build()

        /** {"id", "title", "author", "description", "imageUrl", "followers", "episodes", "paging": {"nextOffset", "total"}} */
        fun fromJson(json: JSONObject): Podcast {
            val title = json.getString("title")
            val list = json.optJSONArray("episodes")
            // A missing episodes array gives an empty range, so list!! is reached only when the
            // array exists. Each episode takes this podcast's title.
            val episodes = (0 until (list?.length() ?: 0)).map { Episode.fromJson(list!!.getJSONObject(it), title) }
            val paging = json.optJSONObject("paging")
            return Podcast(
                json.getString("id"), title, json.optString("author"), json.optString("description"),
                json.optString("imageUrl").ifEmpty { null }, json.optInt("followers"), episodes,
                paging?.takeUnless { it.isNull("nextOffset") }?.getString("nextOffset"),
                paging?.optInt("total", episodes.size) ?: episodes.size
            )
        }
    }
}

/** The podcast's episodes as the media session's metadata, in order. */
fun Podcast.toMediaMetadataList(): List<MediaMetadataCompat> = episodes.map { it.toMediaMetadata() }
