/*
 * Sends one platform's messages to filter listeners and to general notification listeners. Each
 * message is turned into JSON and tested against every added filter; a filter that matches marks
 * it handled and calls that filter's listener. When none match, the subclass's default filter is
 * tried. Every general listener then hears of the message as handled or unhandled. Listeners are
 * keyed by tag and filters by a generated id, both in concurrent maps.
 */
package com.quatador.mobile.shadowfax.messaging.notification

import android.util.Log
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One push platform's messages (T: FCM's RemoteMessage, ADM's Intent): each message, read as
 * JSON, goes to the listeners of the filters it matches; the notification listeners then hear of it
 * as handled, or as unhandled when no filter took it. Token, permission and integration changes go
 * to the notification listeners.
 */
abstract class SFXNotification<T> {
    /**
     * Concurrent maps let listeners and filters be added or removed while a message is being sent
     * out.
     */
    private val listeners: MutableMap<String, SFXNotificationListener<T>> = ConcurrentHashMap()
    private val filters: MutableMap<String, SFXNotificationFilter<T>> = ConcurrentHashMap()

    /** The platform's latest push token. */
    @Volatile
    var token: String? = null
        protected set

    val pushToken: String?
        get() = token

    abstract fun tokenRefreshed(token: String)

    protected abstract fun convertToJson(message: T): JSONObject?

    protected abstract fun defaultNotificationFilter(): SFXNotificationFilter<T>?

    fun addNotificationListener(tag: String, listener: SFXNotificationListener<T>) {
        // Adding a listener under a tag already in use replaces the listener held there.
        listeners[tag] = listener
    }

    fun removeNotificationListener(tag: String) {
        listeners.remove(tag)
    }

    /** Returns the id that removes the filter again. */
    fun addNotificationFilter(filter: SFXNotificationFilter<T>): String {
        // A random id lets the same filter be added twice and each copy be removed on its own.
        val id = UUID.randomUUID().toString()
        filters[id] = filter
        return id
    }

    fun removeNotificationFilter(id: String) {
        filters.remove(id)
    }

    /**
     * Every matching filter's listener runs, not just the first one. A message whose JSON
     * conversion fails still reaches the general listeners, always as unhandled.
     */
    fun notificationReceived(message: T) {
        val json = convertToJson(message)
        var handled = false
        if (json != null) {
            for (filter in filters.values) {
                if (filter.matches(json)) {
                    handled = true
                    filter.listener?.onNotificationReceived(message)
                }
            }
            val default = defaultNotificationFilter()
            if (!handled && default != null && default.matches(json)) {
                handled = true
                default.listener?.onNotificationReceived(message)
            }
        } else {
            Log.w(TAG, "a message that is no JSON")
        }
        for (listener in listeners.values) {
            if (handled) listener.onNotificationReceived(message) else listener.onUnhandledNotification(message)
        }
    }

    fun notifyTokenRefresh(token: String) {
        listeners.values.forEach { it.onTokenRefresh(token) }
    }

    fun notifyNotificationStatus(isOn: Boolean) {
        listeners.values.forEach { it.onAppNotificationPermissionStatusChange(isOn) }
    }

    fun notifyIntegrationType(isAuto: Boolean) {
        listeners.values.forEach { it.onIntegrationTypeUpdate(isAuto) }
    }

    companion object {
        private const val TAG = "SFXNotification"
    }
}

/**
 * Matches messages by a path of nodes into their JSON and, optionally, the value found there;
 * a node whose value is JSON text is read as JSON.
 */
class SFXNotificationFilter<T> private constructor(
    private val path: List<String>, private val equal: String?, val listener: SFXNotificationFilterListener<T>?,
) {
    fun matches(json: JSONObject): Boolean {
        var node: Any = json
        for (name in path) {
            // A node that is JSON text is parsed. For example, path ["data","type"] matches
            // {"data":"{\"type\":\"psa\"}"}. Any node that is neither an object nor parseable text
            // fails the match.
            val obj = node as? JSONObject ?: (node as? String)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return false
            // A missing key fails the match, while a JSON null value is non-null here and so
            // continues.
            node = obj.opt(name) ?: return false
        }
        // Values are compared as text: withEqual("5") matches the number 5, and with no equal
        // value, reaching the path is enough to match.
        return equal == null || equal == node.toString()
    }

    class Builder<T> {
        private val path = ArrayList<String>()
        private var equal: String? = null
        private var listener: SFXNotificationFilterListener<T>? = null

        fun withNextPath(node: String) = apply { path.add(node) }
        fun withEqual(value: String) = apply { equal = value }
        fun withListener(listener: SFXNotificationFilterListener<T>) = apply { this.listener = listener }
        /**
         * The path is copied, so reusing the builder does not change filters it has already built.
         */
        fun build() = SFXNotificationFilter(ArrayList(path), equal, listener)
    }
}
