/*
 * Holds one rating answer to a route report question. Gson fills qId from the JSON key QId, and
 * stopId may be null.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 1)
data class RouteReportRating(
    @SerializedName("QId") val qId: Int,
    val ratingValue: Int,
    val routeKey: Int,
    val pathId: Int,
    val stopId: Int?
)
