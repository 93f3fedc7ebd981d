/*
 * Moves a service into the foreground with an ongoing notification titled alarm_running, posted on
 * the channel the caller names.
 */
package utils

import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat
import com.quatador.mobile.client.android.abu.bus.R
import notifications.NotificationChannelType

/** Puts a service in the foreground with a plain notification on the given channel. */
object ForegroundNotifier {
    fun startForeground(context: Service, notificationId: Int, channelType: NotificationChannelType, fgServiceType: Int?) {
        // A channel must exist before a notification is posted on it. Creating it first on every
        // call makes sure it does.
        channelType.createChannel(context)
        val notification = NotificationCompat.Builder(context, channelType.channelId)
            .setSmallIcon(R.drawable.ic_notifications_outlined_24px)
            .setContentTitle(context.getString(R.string.alarm_running))
            .setOngoing(true)
            .build()
        // The service-type argument exists only from Android Q on. On earlier versions, or when no
        // type is given, the two-argument call is used.
        if (fgServiceType != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForeground(notificationId, notification, fgServiceType)
        } else {
            context.startForeground(notificationId, notification)
        }
    }
}
