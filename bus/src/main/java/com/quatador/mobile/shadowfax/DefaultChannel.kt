/*
 * Holds a notification channel's settings as plain strings and resolves them when read. An empty
 * id or name falls back to the same defaults the constructor uses. The importance name is turned
 * into a NotificationManagerCompat level on every call to getImportance.
 */
package com.quatador.mobile.shadowfax

import androidx.core.app.NotificationManagerCompat

data class DefaultChannel (
    private val mId: String = "sdfx.psa_default_channel",
    private val mName: String = "General",
    private val mDesc: String = "",
    private val mImportanceString: String = "IMPORTANCE_DEFAULT")
{
    private fun makeImportance(): Int {
        // Matching is exact and case-sensitive, so "importance_high" or any other unlisted text
        // yields IMPORTANCE_DEFAULT.
        return when(mImportanceString) {
            "IMPORTANCE_HIGH" -> NotificationManagerCompat.IMPORTANCE_HIGH
            "IMPORTANCE_DEFAULT" -> NotificationManagerCompat.IMPORTANCE_DEFAULT
            "IMPORTANCE_MIN" -> NotificationManagerCompat.IMPORTANCE_MIN
            "IMPORTANCE_LOW" -> NotificationManagerCompat.IMPORTANCE_LOW
            "IMPORTANCE_NONE" -> NotificationManagerCompat.IMPORTANCE_NONE
            else -> NotificationManagerCompat.IMPORTANCE_DEFAULT
        }
    }

    fun getId(): String {
        return if (mId.isEmpty()) { "sdfx.psa_default_channel" } else { mId }
    }

    fun getName(): String {
        return if (mName.isEmpty()) { "General" } else { mName }
    }

    fun getDesc(): String {
        return mDesc
    }

    fun getImportance(): Int {
        return makeImportance()
    }
}
