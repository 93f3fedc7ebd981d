/*
 * Makes an episode a playable media-browser item. Its description is built once, during the
 * constructor call, from the same values the class keeps as properties. fromJson reads these
 * values from a JSON object, and toMediaMetadata repeats them as session metadata, using
 * MediaIDFormat's media id in both. The extras keys are public, so readers of a description's
 * extras can look the values up by them.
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
 * A playable episode of a podcast. Its description carries what a browser client shows: title,
 * podcast title, text, picture, and in its extras the ids, audio address and duration (seconds).
 */
class Episode(
    val podcastId: String,
    val episodeId: String,
    val title: String,
    val podcastTitle: String,
    val text: String,
    val audioUrl: String,
    val durationSeconds: Long,
    val imageUrl: String?
) : MediaBrowserCompat.MediaItem(describe(podcastId, episodeId, title, podcastTitle, text, audioUrl, durationSeconds, imageUrl), FLAG_PLAYABLE) {

    /**
     * describe sits in the companion because it runs before the instance exists, while the
     * superclass constructor is being called.
     */
    companion object {
        const val KEY_PODCAST_ID = "podcast_id"
        const val KEY_EPISODE_ID = "episode_id"
        const val KEY_AUDIO_URL = "audio_url"
        const val KEY_DURATION = "duration"
        const val KEY_TEXT = "text"

        private fun describe(podcastId: String, episodeId: String, title: String, podcastTitle: String, text: String,
                             audioUrl: String, durationSeconds: Long, imageUrl: String?): MediaDescriptionCompat =
            MediaDescriptionCompat.Builder()
                .setMediaId(MediaIDFormat.ofEpisode(podcastId, episodeId))
                .setTitle(title)
                .setSubtitle(podcastTitle)
                .setDescription(text)
                .setIconUri(imageUrl?.let { Uri.parse(it) })
                .setMediaUri(Uri.parse(audioUrl))
                .setExtras(Bundle().apply {
                    putString(KEY_PODCAST_ID, podcastId)
                    putString(KEY_EPISODE_ID, episodeId)
                    putString(KEY_AUDIO_URL, audioUrl)
                    // Stored in seconds, not milliseconds.
                    putLong(KEY_DURATION, durationSeconds)
                    putString(KEY_TEXT, text)
                })
                .build()

        /**
         * podcastId, id, title and audioUrl are required, and getString throws JSONException when
         * one is missing. A missing description becomes empty text and a missing duration 0. An
         * empty or missing imageUrl becomes null. The podcast title defaults to the JSON's own
         * podcastTitle, but Podcast.fromJson passes its own title.
         */
        fun fromJson(json: JSONObject, podcastTitle: String = json.optString("podcastTitle")) = Episode(
            json.getString("podcastId"),
            json.getString("id"),
            json.getString("title"),
            podcastTitle,
            json.optString("description"),
            json.getString("audioUrl"),
            json.optLong("duration"),
            json.optString("imageUrl").ifEmpty { null }
        )
    }
}

/** The episode as the media session's metadata; its duration in seconds, as the service reads it. */
fun Episode.toMediaMetadata(): MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MediaIDFormat.ofEpisode(podcastId, episodeId))
    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, podcastTitle)
    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, podcastTitle)
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioUrl)
    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationSeconds)
    .build()
