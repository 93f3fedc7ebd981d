/*
 * Lists the app's notification channels, each with its ID and name resource, and posts
 * notifications on them through NotificationManagerCompat. showNotification creates its channel
 * first, so callers need no separate setup step.
 */
package notifications

import android.app.Notification
import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quatador.mobile.client.android.abu.bus.R

/** The app's notification channels. */
enum class NotificationChannelType(val channelId: String, @StringRes val nameResId: Int) {
    LoyaltyProgramChannel("loyalty_program", R.string.channel_loyalty_program),
    ForegroundServiceChannel("arrival_alarm", R.string.channel_arrival_alarm);

    /** Creates this channel, or leaves it as it is when it already exists. */
    fun createChannel(context: Context) {
        // Uses default importance. On Android versions before 8.0, NotificationManagerCompat
        // ignores channels.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(nameResId))
                .build()
        )
    }

    /**
     * Posts a notification on this channel (created first if needed): [build] fills in the builder
     * and gives the notification. Nothing is posted while the app may not post notifications.
     */
    fun showNotification(context: Context, id: Int, build: (NotificationCompat.Builder) -> Notification) {
        val manager = NotificationManagerCompat.from(context)
        // Created on every post, so the channel exists even if nothing else created it earlier.
        createChannel(context)
        // The builder arrives with the small icon and auto-cancel already set; build can still
        // change them.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notifications_outlined_24px)
            .setAutoCancel(true)
        // When the app's notifications are disabled, build is never called and the id is not used.
        if (manager.areNotificationsEnabled()) {
            @Suppress("MissingPermission")
            manager.notify(id, build(builder))
        }
    }
}
