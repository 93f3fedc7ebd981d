/*
 * Runs a podcast media-browser service that serves browse, search and play requests from media
 * clients and plays episodes through one ExoPlayer instance. Browse requests are fetched on the IO
 * dispatcher through EpisodeService or the records database, stored in mediaCache and then reused
 * when a client asks to play. Play requests go through PlaybackPreparer, which either seeks within
 * the current playlist or rebuilds it with updatePlaylist. PlayerListener and a Handler polling
 * loop track the now-playing item and lastPosition, and progress is saved to the database when
 * tracks change, playback pauses or ends, or the task is removed. All of this state is read and
 * written on the main thread.
 */
package com.valsatec.android.podcast.service.media.server

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.valsatec.android.podcast.service.database.PodcastDatabase
import common.EmptyMetadata
import common.ErrorHandler
import config.RemoteControlConfig
import data.EpisodeService
import data.MediaCache
import db.PodcastDatabaseProvider
import u8.PodcastEntity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import model.Episode
import model.EpisodeMapper
import model.Podcast
import network.NetworkUtil
import sdk.AppConfig
import session.ExtrasKeys
import session.PackageValidator
import session.PodcastNotificationManager
import util.MediaIDFormat
import util.MediaIDFormat.MediaType
import util.QueueBuilder
import util.stop

/**
 * Setup happens in onCreate and must finish before any client call arrives, because the lateinit
 * fields below are only assigned there.
 */
class PodcastService : MediaBrowserServiceCompat() {
    internal lateinit var episodeRecordsDB: PodcastDatabase
    internal lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    private lateinit var notificationManager: PodcastNotificationManager
    /**
     * The player that the session connector, notification and playlist code act on; it is first
     * assigned by changePlayer in onCreate.
     */
    private lateinit var currentPlayer: Player
    private lateinit var packageValidator: PackageValidator

    /**
     * Set once the service has promoted itself to the foreground, so repeated ongoing
     * notifications do not call startForeground again.
     */
    private var isForeground: Boolean = false
    /**
     * The item whose progress is saved when the track changes; it starts empty so the first save
     * is rejected by isValidEpisode.
     */
    private var nowPlaying: MediaMetadataCompat = EmptyMetadata.create()
    /**
     * Updated by the polling loop in isPlayerIdle and used as the progress to save when the track
     * changes or the task is removed.
     */
    private var lastPosition = 0L
    /**
     * When set, the prepare paths rebuild the playlist instead of seeking in the current one.
     */
    private var playbackError = false

    /**
     * A SupervisorJob keeps one failed fetch coroutine from cancelling its siblings, and
     * cancelling it in onDestroy stops every coroutine in scope.
     */
    private val serviceJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Index i of this list must describe window i of the prepared player, because the queue
     * navigator and the listeners look items up by the player's media item index.
     */
    private var playlist = listOf<MediaMetadataCompat>()
    private val mediaCache = MediaCache()

    /**
     * Created lazily on first prepare; its user agent string is built from the configured app
     * name.
     */
    private val dataSourceFactory: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(this, Util.getUserAgent(this, AppConfig.get().podcastApi().appName()), null)
    }

    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

    private val playerListener = PlayerListener()
    /**
     * Built on first access, which happens in onCreate through changePlayer(null, player).
     */
    private val player: ExoPlayer by lazy {
        ExoPlayer.Builder(this)
                .build()
                .apply {
                    // Passing true lets ExoPlayer manage audio focus for these attributes.
                    setAudioAttributes(audioAttributes, true)
                    // Lets the player pause when audio output becomes noisy, such as when
                    // headphones are unplugged.
                    setHandleAudioBecomingNoisy(true)
                    addListener(playerListener)
                }
    }

    /**
     * Runs the polling callbacks on the main thread, the same thread as scope, so lastPosition and
     * progressPolling are not touched concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The polling loop reschedules itself only while this is true; the listener and onDestroy
     * clear it.
     */
    private var progressPolling = true
    private val fastPollDelay: Long = 1_000L
    /**
     * Used when less than nearEndThreshold (3000 ms) remains, giving a 100 ms interval instead of
     * the 1000 ms one.
     */
    private val slowPollDelay: Long = 100L
    private val nearEndThreshold: Long = 3_000L

    /**
     * Minimum remaining seconds when considered as "played via a player"
     *
     * ONLY IF the left part of the episode is more than this, then the current position of the player
     * will be recorded, or it shall be marked as played
     */
    private val minRemainingSeconds: Int = 1

    override fun onCreate() {
        super.onCreate()
        episodeRecordsDB = PodcastDatabaseProvider.get(this)
        // The session activity opens this app's launch intent; if there is none the value is null.
        val sessionActivityPendingIntent =
                packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                    PendingIntent.getActivity(this, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE)
                }
        // The session has to exist before its token is published to browser clients and handed to
        // the notification manager.
        mediaSession = MediaSessionCompat(this, "PodcastService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            isActive = true
        }
        sessionToken = mediaSession.sessionToken
        notificationManager = PodcastNotificationManager(this, mediaSession.sessionToken, NotificationListener())

        // The connector translates session commands into player calls and sends prepare requests
        // to PlaybackPreparer.
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlaybackPreparer(PlaybackPreparer())
        mediaSessionConnector.setQueueNavigator(MediaDescriptionAdapter(mediaSession))
        // This must run before notificationManager.setPlayer, because currentPlayer is lateinit
        // and would throw if read before changePlayer assigns it.
        changePlayer(null, player)
        notificationManager.setPlayer(currentPlayer)
        packageValidator = PackageValidator(this, RemoteControlConfig.VALID_PACKAGES)
    }

    override fun onDestroy() {
        mediaSession.run {
            isActive = false
            release()
        }
        // Clearing the flag and the handler queue ends the position polling loop before the player
        // is released.
        progressPolling = false
        handler.removeCallbacksAndMessages(null)
        // Cancels every coroutine still fetching data or saving records for this service.
        serviceJob.cancel()
        player.removeListener(playerListener)
        player.release()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Bluetooth clients get no browsable root
        if (clientPackageName == "com.android.bluetooth") {
            return null
        }
        // Approved callers get the "/" root; any other caller gets "@empty@" as its root.
        return if (packageValidator.isValid(clientPackageName, clientUid))
            BrowserRoot("/", null)
        else BrowserRoot("@empty@", null)
    }

    /**
     * The two-argument form forwards with Bundle.EMPTY, so offset and limit reads in the records
     * branch fall back to -1.
     */
    override fun onLoadChildren(parentMediaId: String,
                                result: Result<List<MediaItem>>) =
            onLoadChildren(parentMediaId, result, Bundle.EMPTY)
    /**
     * Load the sub playable items and its respective metadata.
     */
    override fun onLoadChildren(parentMediaId: String,
                                result: Result<List<MediaItem>>,
                                options: Bundle) {
        // With no network the client gets a DATA_NO_NETWORK session event carrying the requested
        // id and a null result.
        if (!NetworkUtil.isConnected()) {
            mediaSession.sendSessionEvent("media.session.DATA_NO_NETWORK", Bundle().apply {
                putString("key_media_id", parentMediaId)
                result.sendResult(null)
            })
            return
        }
        // The parent id is split into a media type and its id parts; each branch below uses the
        // parts differently.
        val mediaType = MediaIDFormat.getIdMediaType(parentMediaId)
        val idPair = MediaIDFormat.getIdPair(parentMediaId)
        when (mediaType) {
            // For an episode the id parts are the podcast id then the episode id.
            MediaType.EPISODE -> {
                // Detaching lets the result be sent later from the coroutine; every path of each
                // coroutine must end in exactly one sendResult.
                result.detach()
                // Any exception thrown while fetching is reported as a DATA_FAIL event with the
                // throwable, followed by a null result.
                scope.launch(CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }) {
                    // The network fetch runs on the IO dispatcher while the coroutine waits on the
                    // main thread.
                    val item: Episode? = scope.async(Dispatchers.IO) {
                        EpisodeService.fetch(idPair[0], idPair[1])
                    }.await()
                    if (item != null) {
                        // Caching lets a later play request for the same id skip the network.
                        mediaCache.cacheEpisode(item)
                        // Episode is passed here as a MediaItem.
                        result.sendResult(listOf(item))
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The podcast & episode id are not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaType.PODCAST -> {
                result.detach()
                scope.launch(CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }) {
                    // The whole id part array is handed over, together with the client's options
                    // bundle.
                    val item: Podcast? = scope.async(Dispatchers.IO) {
                        EpisodeService.fetchPodcast(idPair, options)
                    }.await()
                    if (item != null) {
                        mediaCache.cachePodcast(item)
                        result.sendResult(listOf(item))
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The podcast id is not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaType.DISCOVERY -> {
                result.detach()
                scope.launch(CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }) {
                    // Discovery modules come back as a ready list of media items, which is cached
                    // as a whole.
                    val items: List<MediaItem>? = scope.async(Dispatchers.IO) {
                        EpisodeService.fetchDiscovery(idPair)
                    }.await()
                    if (items != null) {
                        // playDiscoveryPlayListModule later reads this cache and maps each entry
                        // to Episode.
                        mediaCache.cacheList(items)
                        result.sendResult(items)
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The module index are not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaType.DISCOVERY_PLAY_RECORDS -> {
                result.detach()
                scope.launch(CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }) {
                    // Offset and limit come from the client's options and default to -1 when
                    // absent.
                    val records: List<PodcastEntity>? = scope.async(Dispatchers.IO) {
                        episodeRecordsDB.getPodcastDao().getRecords(
                                options.getInt(ExtrasKeys.OFFSET, -1), options.getInt(ExtrasKeys.LIMIT, -1))
                    }.await()
                    if (records == null) {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The offset & limit are not correctly provided"))
                        })
                        result.sendResult(null)
                        return@launch
                    }
                    // No records yields an empty list rather than null, so clients can tell an
                    // empty history from a failure.
                    if (records.isEmpty()) {
                        result.sendResult(emptyList())
                        return@launch
                    }
                    // Use the cached episode when present, otherwise fetch it
                    val items = records.map { record ->
                        val cachedEpisode = mediaCache.get(MediaIDFormat.ofEpisode(record.podcastId, record.episodeId))
                                ?.firstOrNull() as? Episode
                        // Each record gets its own IO task, so uncached episodes are fetched
                        // concurrently; getEpisode turns a failed fetch into null instead of an
                        // exception.
                        scope.async(Dispatchers.IO) {
                            cachedEpisode ?: getEpisode(record.podcastId, record.episodeId)
                        }
                    }.awaitAll().filterNotNull()
                    // Episodes served from the cache are cached again along with newly fetched
                    // ones.
                    items.forEach { mediaCache.cacheEpisode(it) }
                    result.sendResult(items)
                }
            }
            else -> result.sendResult(null)
        }
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<List<MediaItem>>) {
        if (!NetworkUtil.isConnected()) {
            // The error code is written into the extras bundle given by the caller, and a null
            // result is sent.
            extras?.putSerializable("key_data_fetch_error", ErrorHandler.ErrorCode.NETWORK_NOT_AVAILABLE)
            result.sendResult(null)
            return
        }
        result.detach()
        // Unlike onLoadChildren, the search runs entirely on the IO dispatcher, and any exception
        // only produces a null result.
        scope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> result.sendResult(null) }) {
            val res = EpisodeService.search(query, extras)
            result.sendResult(res)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Progress is saved before the player is stopped, so the last known position is recorded.
        saveNowPlayToEpisodePlayedRecordIfValid(nowPlaying, lastPosition)
        super.onTaskRemoved(rootIntent)
        currentPlayer.stop(true)
    }

    /**
     * Replaces the playlist and reprepares the player, starting at the given metadata's index;
     * with null metadata it starts at index 0.
     */
    private fun updatePlaylist(newList: List<MediaMetadataCompat>,
                               metadata: MediaMetadataCompat?,
                               playWhenReady: Boolean,
                               position: Long) {
        val trackIndex = metadata?.let { newList.indexOf(it) } ?: 0
        // The playlist is assigned before prepare so that listener callbacks raised by preparing
        // find the new items at their window indexes.
        playlist = newList
        currentPlayer.playWhenReady = playWhenReady
        currentPlayer.stop(true)
        // Only the service's own ExoPlayer is prepared from the playlist; any other current player
        // is only stopped.
        if (currentPlayer == player) {
            player.run {
                // QueueBuilder turns the metadata list into a media source using the shared data
                // source factory.
                prepare(QueueBuilder.build(newList, dataSourceFactory))
                // Passing C.TIME_UNSET as the position makes ExoPlayer start at the item's default
                // position.
                seekTo(trackIndex, position)
            }
        }
    }

    /**
     * Gives the session queue its descriptions by reading the playlist at the player's window
     * index.
     */
    private inner class MediaDescriptionAdapter(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return playlist[windowIndex].description
        }
    }

    /**
     * Handles prepare and play requests from session controllers; each request either reuses the
     * current playlist or builds a new one.
     */
    inner class PlaybackPreparer : MediaSessionConnector.PlaybackPreparer {
        /**
         * Any failure in a prepare coroutine sets the playback error flag, so the next request
         * rebuilds the playlist rather than seeking.
         */
        private val errorHandler = CoroutineExceptionHandler { _, _ -> setPlaybackError(true) }

        /**
         * Verify if the obtained list is exactly matched with the current existing one
         *
         * @param newList the list to be verified
         * @return true if the list is same as the existing one, otherwise false
         */
        private fun isSameList(newList: List<MediaMetadataCompat>): Boolean {
            // Lists match only when they have the same length and the same media ids in the same
            // order; swapping two items counts as different.
            if (playlist.size != newList.size)
                return false
            newList.forEachIndexed { i, item ->
                if (playlist[i].getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    return false
            }
            return true
        }

        /**
         * Find the matched index of the entity to the current playlist
         *
         * @param mediaId the media id of the entity
         * @return the index of the entity to the playlist. -1 means nothing can be found
         */
        private fun indexOfMediaId(mediaId: String): Int {
            // Returns the first match, so with duplicate ids the earliest index wins.
            playlist.forEachIndexed { i, item ->
                if (item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId) {
                    return i
                }
            }
            return -1
        }

        /**
         * Find the matched index of the entity to the current playlist
         *
         * @param podcastId the id for the podcast
         * @param episodeId the id for the episode
         * @return the index of the entity to the playlist. -1 means nothing can be found
         */
        private fun indexOfEpisode(podcastId: String, episodeId: String): Int {
            val mediaId = MediaIDFormat.ofEpisode(podcastId, episodeId)
            return indexOfMediaId(mediaId)
        }

        /**
         * Load the playlist of a discovery playlist module and start playing from the [episodeId]
         */
        private suspend fun playDiscoveryPlayListModule(moduleIndex: String, moduleId: String, podcastId: String,
                                                        episodeId: String, playWhenReady: Boolean, position: Long) {
            // Uses the cached module when present, mapping each cached entry to metadata;
            // otherwise the playlist is fetched on the IO dispatcher by module index.
            val items = mediaCache.get(MediaIDFormat.ofDiscoveryPlaylist(moduleIndex.toInt(), moduleId))?.map {
                EpisodeMapper.map(it as Episode)
            } ?: scope.async(Dispatchers.IO) {
                EpisodeService.fetchDiscoveryPlaylist(moduleIndex)
            }.await()
            // If neither the cache nor the fetch produces a list, the request ends without
            // changing playback.
            if (items == null) return
            // When the same list is already loaded and playback has not failed, the player is only
            // seeked instead of being reprepared.
            if (!isPlaybackError() && isSameList(items)) {
                currentPlayer.playWhenReady = playWhenReady
                val trackIndex = indexOfMediaId(MediaIDFormat.ofEpisode(podcastId, episodeId))
                // A different track means seeking to that window; for the same track, a seek
                // happens only when the requested position differs from the last polled one.
                if (trackIndex != currentPlayer.currentMediaItemIndex) {
                    currentPlayer.seekTo(trackIndex, position)
                } else if (position != getLastPosition()) {
                    currentPlayer.seekTo(position)
                }
            } else {
                // Otherwise the list is rebuilt, starting at the requested episode, or at the
                // first item if the episode is not in the list.
                updatePlaylist(
                        items,
                        items.find { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == MediaIDFormat.ofEpisode(podcastId, episodeId) }
                                ?: items[0],
                        playWhenReady, position
                )
            }
        }

        /**
         * Play a given episode, no matter if it is in the same playlist
         *
         * @param podcastId the podcast id
         * @param episodeId the episode id
         * @param playWhenReady start playing immediately
         * @param position the position
         * @param ignoreNowPlay load the episode again even if it is in the current playlist
         */
        private suspend fun playEpisode(podcastId: String, episodeId: String, playWhenReady: Boolean, position: Long, ignoreNowPlay: Boolean) {
            // The result is -1 when the episode is not in the current playlist.
            val trackIndex = indexOfEpisode(podcastId, episodeId)
            when {
                // A new one-item playlist is built when the caller asks to ignore now-playing or
                // when the episode is not loaded; the cached episode saves a network fetch.
                ignoreNowPlay || trackIndex < 0 -> {
                    val cachedEpisode = mediaCache.get(MediaIDFormat.ofEpisode(podcastId, episodeId))
                            ?.firstOrNull() as? Episode
                    val item: MediaMetadataCompat = scope.async(Dispatchers.IO) {
                        EpisodeMapper.map(cachedEpisode ?: EpisodeService.fetch(podcastId, episodeId))
                    }.await()
                    updatePlaylist(listOf(item), item, playWhenReady, position)
                }
                // The episode is already loaded and playback is healthy, so a seek within the
                // playlist is enough.
                !isPlaybackError() -> {
                    currentPlayer.playWhenReady = playWhenReady
                    currentPlayer.seekTo(trackIndex, position)
                }
                else -> updatePlaylist(
                        playlist,
                        playlist[trackIndex],
                        playWhenReady, position
                )
            }
        }

        /**
         * DATA_REFRESH notifies subscribers of the given media id; CHANGE_PLAY_SPEED sets the
         * speed, using 1.0 when the rate or extras are missing.
         */
        override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
            when (command) {
                "media.session.DATA_REFRESH" -> extras?.getString("key_media_id")?.let { notifyChildrenChanged(it, extras) }
                "media.session.CHANGE_PLAY_SPEED" -> player.setPlaybackParameters(PlaybackParameters(extras?.getFloat("key_play_speed_rate", 1.0F) ?: 1.0F))
            }
            // Returns false in every case, so the connector treats each command as unhandled.
            return false
        }

        /**
         * Advertises preparing and playing from a URI or a media id; of these, only media id
         * requests are acted on below.
         */
        override fun getSupportedPrepareActions(): Long = PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        override fun onPrepare(playWhenReady: Boolean) {
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
            val mediaType = MediaIDFormat.getIdMediaType(mediaId)
            val payload = MediaIDFormat.getIdPair(mediaId)
            // C.TIME_UNSET stays the position when the extras do not give one, so playback starts
            // at the item's default position.
            var position = C.TIME_UNSET
            var ignoreNowPlay = false
            extras?.let { position = it.getLong(ExtrasKeys.POSITION, C.TIME_UNSET) }
            extras?.let { ignoreNowPlay = it.getBoolean("key_ignore_now_play") }
            when (mediaType) {
                MediaType.EPISODE -> {
                    scope.launch(errorHandler) {
                        playEpisode(payload[0], payload[1], playWhenReady, position, ignoreNowPlay)
                    }
                }
                // For a discovery playlist the outer id names the module (index and id), and
                // extras carry the episode's media id to start from.
                MediaType.DISCOVERY_PLAYLIST -> {
                    val extraMediaId = extras?.getString("key_media_id") ?: ""
                    val discoveryEpisodeId = MediaIDFormat.getIdPair(extraMediaId)
                    // The start episode id must split into exactly two parts (podcast and
                    // episode); otherwise the request is ignored.
                    if (discoveryEpisodeId.size == 2)
                        scope.launch(errorHandler) {
                            playDiscoveryPlayListModule(payload[0], payload[1], discoveryEpisodeId[0], discoveryEpisodeId[1], playWhenReady, position)
                        }
                }
                else -> {}
            }
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        }

    }

    /**
     * Keeps nowPlaying in step with the player and turns player state into polling, notification
     * and progress saves.
     */
    private inner class PlayerListener : Player.Listener {
        override fun onPositionDiscontinuity(reason: Int) {
            // A discontinuity can mean a move to another track; the item is looked up in the
            // playlist by the player's index, and an index outside the list stops here.
            val index = currentPlayer.currentMediaItemIndex
            val metadata = playlist.getOrNull(index) ?: return
            // Progress is saved only when the media id changes, using the last polled position of
            // the previous item before nowPlaying is replaced.
            if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != getNowPlaying().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                saveNowPlayToEpisodePlayedRecordIfValid(getNowPlaying(), getLastPosition())
                setNowPlaying(metadata)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Polling stops and the error flag makes the next prepare request rebuild the
            // playlist.
            progressPolling = false
            setPlaybackError(true)
            Log.e("PodcastService", "[server] play error: CODE=${error.errorCode} MSG=${error.message}")
            val eventType: String
            // The ExoPlayer error type picks the session event name; any other exception class is
            // reported as unexpected.
            if (error is ExoPlaybackException) {
                when (error.type) {
                    ExoPlaybackException.TYPE_SOURCE ->
                        eventType = "media.session.PLAYER_ERROR_TYPE_SOURCE"
                    ExoPlaybackException.TYPE_RENDERER ->
                        eventType = "media.session.PLAYER_ERROR_TYPE_RENDER"
                    ExoPlaybackException.TYPE_REMOTE ->
                        eventType = "media.session.PLAYER_ERROR_TYPE_REMOTE"
                    else -> {
                        eventType = "media.session.PLAYER_ERROR_TYPE_UNEXPECTED"
                    }
                }
            } else {
                eventType = "media.session.PLAYER_ERROR_TYPE_UNEXPECTED"
            }
            // Clients get the numeric error code and the message in the event extras.
            mediaSession.sendSessionEvent(eventType, Bundle().apply {
                putInt("player_error_code", error.errorCode)
                putString("player_error_message", error.message)
            })
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING, Player.STATE_READY -> {
                    // Polling continues only while the player intends to play.
                    progressPolling = playWhenReady
                    val metadata = playlist[currentPlayer.currentMediaItemIndex]
                    notificationManager.setPlayer(currentPlayer)
                    // Reaching buffering or ready clears an earlier error, so later requests can
                    // seek again instead of rebuilding.
                    setPlaybackError(false)
                    if (playbackState == Player.STATE_READY) {
                        // A pause is detected as READY with playWhenReady false; the position is
                        // saved and foreground is dropped while the notification is kept.
                        if (!playWhenReady) {
                            // Save the episode into database
                            saveNowPlayToEpisodePlayedRecordIfValid(metadata, currentPlayer.currentPosition)
                            // Notification is not needed if the playback is paused
                            stopForeground(false)
                        }
                        // Starts another round of position polling every time the player becomes
                        // ready.
                        isPlayerIdle()
                    }
                }
                Player.STATE_ENDED -> {
                    // At the end of playback the item is saved with its final position, which the
                    // save logic marks as fully played when less than a second remains.
                    saveNowPlayToEpisodePlayedRecordIfValid(playlist[currentPlayer.currentMediaItemIndex], currentPlayer.currentPosition)
                    progressPolling = false
                    notificationManager.stop()
                }
                else -> {
                    // For idle, polling stops and the notification is removed.
                    progressPolling = false
                    notificationManager.stop()
                }
            }
        }

    }

    /**
     * Keep tracking the player position until the polling is stopped
     */
    private fun isPlayerIdle(): Boolean {
        // Remaining time in ms picks the interval; for example 2500 ms remaining is below the 3000
        // ms threshold, so the next poll comes after 100 ms rather than 1000 ms.
        val remaining = currentPlayer.duration - currentPlayer.currentPosition
        // Poll more often when the playback is close to the end
        val delay = if (remaining < nearEndThreshold) slowPollDelay else fastPollDelay
        // Returns whether the callback was queued; the callback records the position and schedules
        // itself again only while progressPolling is set.
        return handler.postDelayed({
            val currentPosition = currentPlayer.currentPosition
            if (lastPosition != currentPosition) {
                lastPosition = currentPosition
            }
            if (progressPolling) {
                isPlayerIdle()
            }
        }, delay)
    }

    // System's notification
    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        /**
         * The first ongoing notification starts the service and promotes it to the foreground;
         * isForeground prevents repeating this.
         */
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            if (ongoing && !isForeground) {
                ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, this@PodcastService.javaClass))
                startForeground(notificationId, notification)
                isForeground = true
            }
        }

        /**
         * Dismissing the notification ends the service, and the error flag makes the next play
         * request rebuild the playlist.
         */
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            stopForeground(true)
            isForeground = false
            stopSelf()
            setPlaybackError(true)
        }
    }

    /**
     * Any exception from the fetch becomes null, so callers can drop failed episodes instead of
     * failing the whole batch.
     */
    suspend fun getEpisode(podcastId: String?, episodeId: String?): Episode? =
            try {
                EpisodeService.fetch(podcastId, episodeId)
            }
            catch (e: Exception) {
                null
            }

    /**
     * Switch the current player to [newPlayer], moving the playlist over from [oldPlayer].
     */
    private fun changePlayer(oldPlayer: Player?, newPlayer: Player) {
        // Nothing happens when both players are the same; with a null old player, as in onCreate,
        // only currentPlayer and the connector are set.
        if (oldPlayer == newPlayer) {
            return
        }
        currentPlayer = newPlayer
        oldPlayer?.run {
            // The old player's state decides whether playback moves over: an empty playlist just
            // stops, and an active player carries over its item, play intent and position.
            val oldPlaybackState = playbackState
            if (playlist.isEmpty())
                currentPlayer.stop(true)
            else if (oldPlaybackState != Player.STATE_IDLE && oldPlaybackState != Player.STATE_ENDED) {
                updatePlaylist(playlist, playlist[currentMediaItemIndex], playWhenReady, currentPosition)
            }
        }
        // The old player is stopped only after the connector points at the new one.
        mediaSessionConnector.setPlayer(newPlayer)
        oldPlayer?.stop(true)
    }

    fun setPlaybackError(isError: Boolean) {
        playbackError = isError
    }

    fun setNowPlaying(newInstance: MediaMetadataCompat) {
        nowPlaying = newInstance
    }

    fun getNowPlaying(): MediaMetadataCompat = nowPlaying

    fun getLastPosition(): Long = lastPosition

    fun isPlaybackError() = playbackError

    /**
     * Saves a valid item's progress on the IO dispatcher; the duration is treated as seconds and
     * the position as ms.
     */
    private fun saveNowPlayToEpisodePlayedRecordIfValid(item: MediaMetadataCompat, position: Long) {
        val entity = item.takeIf { isValidEpisode(item) }?.let {
            // Less than minRemainingSeconds left counts as played and stores the full duration;
            // for duration 300, position 300000 gives 0 left and stores 300000, while position
            // 299500 gives 1 left and stores 299500.
            buildEntity(it, if (item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) - (position / 1_000L) < minRemainingSeconds)
                item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) * 1000L else position)
        } ?: return
        // An empty entity means buildEntity rejected the item, so nothing is written.
        if (entity != PodcastEntity.empty()) {
            scope.launch(Dispatchers.IO) {
                episodeRecordsDB.getPodcastDao().save(entity)
            }
        }
    }

    private fun buildEntity(item: MediaMetadataCompat, position: Long): PodcastEntity {
        val mediaId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        if (mediaId != null) {
            val key = MediaIDFormat.getIdPair(mediaId)
            val type = MediaIDFormat.getIdMediaType(mediaId)
            // A record is built only for an episode id with exactly two parts and a positive
            // duration; it stores the podcast id, episode id, position and the current time.
            if (key.size == 2 && type == MediaType.EPISODE && item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0)
                return PodcastEntity(key[0], key[1], position, System.currentTimeMillis())
        }
        return PodcastEntity.empty()
    }

    /**
     * Rejects the empty placeholder, items without a media id and items without a positive
     * duration.
     */
    private fun isValidEpisode(item: MediaMetadataCompat) =
            item != EmptyMetadata.create() &&
                    !item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).isNullOrEmpty() &&
                    item.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0

}
