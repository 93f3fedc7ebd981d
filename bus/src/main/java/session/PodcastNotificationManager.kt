/*
 * Wraps ExoPlayer's PlayerNotificationManager to post the playback notification linked to the
 * media session. The description adapter takes the title and album title from the current item's
 * metadata. setPlayer attaches the player to follow, and stop detaches it by passing none, which
 * ends the notification.
 */
package session

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.quatador.mobile.client.android.abu.bus.R

/**
 * The playback notification: the playing episode's title and podcast (the player's queue carries
 * them), with the player's controls.
 */
class PodcastNotificationManager(
    context: Context,
    sessionToken: MediaSessionCompat.Token,
    listener: PlayerNotificationManager.NotificationListener
) {
    /**
     * The builder creates the notification channel with this string resource as its name.
     */
    private val manager = PlayerNotificationManager.Builder(context, NOTIFICATION_ID, CHANNEL_ID)
        .setChannelNameResourceId(R.string.podcast_notification_channel)
        .setMediaDescriptionAdapter(DescriptionAdapter())
        .setNotificationListener(listener)
        .build()
        .apply { setMediaSessionToken(sessionToken) }

    fun setPlayer(player: Player?) {
        manager.setPlayer(player)
    }

    fun stop() {
        manager.setPlayer(null)
    }

    private inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * A missing title becomes empty text, since this must not be null.
         */
        override fun getCurrentContentTitle(player: Player): CharSequence = player.mediaMetadata.title ?: ""

        override fun getCurrentContentText(player: Player): CharSequence? = player.mediaMetadata.albumTitle

        /**
         * No content intent, so tapping the notification opens nothing.
         */
        override fun createCurrentContentIntent(player: Player): PendingIntent? = null

        /**
         * Returning null and never using the callback means no large icon is shown.
         */
        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? = null
    }

    companion object {
        private const val NOTIFICATION_ID = 0xb339
        private const val CHANNEL_ID = "podcast_playback"
    }
}
