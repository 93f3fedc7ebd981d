package com.quatador.mobile.shadowfax.fcm

import androidx.annotation.VisibleForTesting

import com.google.firebase.messaging.RemoteMessage
import com.quatador.mobile.shadowfax.messaging.notification.SFXNotificationFilter

/**
 * Instances of this are passed to ShadowfaxFCMNotificationModule to add filters to it
 */
class ShadowfaxFCMNotificationFilter(internal val builder: SFXNotificationFilter.Builder<RemoteMessage> = SFXNotificationFilter.Builder()) {

    /**
     * Empty until the module registers this filter and stores the id it gets back. Until then it
     * cannot be used to remove the filter.
     */
    @VisibleForTesting
    @JvmField
    internal var id: String = ""

    /**
     * May stay null; the filter can then be registered without any callback.
     */
    @JvmField
    internal var notificationListener: INotificationListener? = null

    fun setNotificationListener(listener: INotificationListener) {
        this.notificationListener = listener
    }

    /**
     * Adds an equality filter on the current path
     * @param equalNode the value the current node has to be equal to
     * @return this instance
     */
    fun withEqual(equalNode: String): ShadowfaxFCMNotificationFilter {
        // This applies to the node most recently added with withNextPath, so path nodes should
        // come first.
        builder.withEqual(equalNode)
        return this
    }

    /**
     * Adds the next node of the path the filter is matched against
     * @param pathNode the next node of the path
     * @return this instance
     */
    fun withNextPath(pathNode: String): ShadowfaxFCMNotificationFilter {
        builder.withNextPath(pathNode)
        return this
    }

    interface INotificationListener {
        fun onNotificationReceived(message: RemoteMessage)
    }
}
