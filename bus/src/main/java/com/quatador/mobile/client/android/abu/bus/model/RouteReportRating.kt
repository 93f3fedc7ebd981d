package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred
import o4.c_2

/**
 * Only stopId may be absent; the other ids and ratingValue are required.
 */
@StabilityInferred(parameters = 1)
data class RouteReportRating(
    @c_2("QId") val qId: Int,
    val ratingValue: Int,
    val routeKey: Int,
    val pathId: Int,
    val stopId: Int?
)
