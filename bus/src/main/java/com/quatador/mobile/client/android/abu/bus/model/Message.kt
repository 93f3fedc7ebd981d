/*
 * Holds one message's title, time value, link and thumbnail link, all required and non-null.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class Message (
    val title: String,
    val time: Long,
    val url: String,
    val thumbnailUrl: String
)
