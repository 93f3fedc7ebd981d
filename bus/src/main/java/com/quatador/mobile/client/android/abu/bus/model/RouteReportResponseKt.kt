@file:JvmName("RouteReportResponseKt")

package com.quatador.mobile.client.android.abu.bus.model

// Returns the rating value with the highest count, or null when the top two counts are tied.
fun getMostVotedOption(histogram: List<RouteReportResponse.RatingHistograms.Histogram>): Int? =

    histogram.sortedByDescending { it.count }.let { it.getOrNull(0) to it.getOrNull(1) }

        .let { if (it.first?.count == it.second?.count) null else it.first?.ratingValue }
