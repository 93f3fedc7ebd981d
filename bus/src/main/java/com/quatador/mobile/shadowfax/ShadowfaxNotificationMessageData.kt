/*
 * Holds a public service message as one immutable, parcelable value, so it can travel in intents
 * and bundles. Every text field defaults to an empty string, so display code never sees null. The
 * Builder fills in fields step by step, each time through copy(), and build() returns the value
 * reached so far.
 */
package com.quatador.mobile.shadowfax

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A public service (PSA) message as the SDK shows it: its texts, look, actions and tracking data. */
@Parcelize
data class ShadowfaxNotificationMessageData(
    val notificationId: Int = 0,
    val from: String? = null,
    val sentTime: Long = 0,
    val title: String = "",
    val body: String = "",
    val meta: String = "",
    val metrics: String = "",
    val psaData: HashMap<String, String> = HashMap(),
    val icon: String = "",
    val notificationType: String = "",
    val channelId: String = "",
    val action: String = "",
    val ctaData: String = "",
    val priority: String = "",
    val psa: String = "",
    val tag: String = "",
) : Parcelable {

    /**
     * Each setter replaces data with a new copy, so a value already returned by build() is not
     * changed by later setters. The psaData map, however, is stored as given.
     */
    class Builder {
        private var data = ShadowfaxNotificationMessageData()

        fun notificationId(id: Int) = apply { data = data.copy(notificationId = id) }
        /**
         * from is the only text field that keeps null; the other setters turn null into "".
         */
        fun from(from: String?) = apply { data = data.copy(from = from) }
        fun sentTime(time: Long) = apply { data = data.copy(sentTime = time) }
        fun title(title: String?) = apply { data = data.copy(title = title ?: "") }
        fun body(body: String?) = apply { data = data.copy(body = body ?: "") }
        fun meta(meta: String?) = apply { data = data.copy(meta = meta ?: "") }
        fun metrics(metrics: String?) = apply { data = data.copy(metrics = metrics ?: "") }
        fun psaData(psaData: HashMap<String, String>) = apply { data = data.copy(psaData = psaData) }
        fun icon(icon: String?) = apply { data = data.copy(icon = icon ?: "") }
        /**
         * Sets notificationType; the setter's name is shorter than the field's.
         */
        fun type(type: String?) = apply { data = data.copy(notificationType = type ?: "") }
        fun channelId(channelId: String?) = apply { data = data.copy(channelId = channelId ?: "") }
        fun action(action: String?) = apply { data = data.copy(action = action ?: "") }
        fun ctaData(cta: String?) = apply { data = data.copy(ctaData = cta ?: "") }
        fun priority(priority: String?) = apply { data = data.copy(priority = priority ?: "") }
        fun psa(psa: String?) = apply { data = data.copy(psa = psa ?: "") }
        fun tag(tag: String?) = apply { data = data.copy(tag = tag ?: "") }
        fun build() = data
    }
}
