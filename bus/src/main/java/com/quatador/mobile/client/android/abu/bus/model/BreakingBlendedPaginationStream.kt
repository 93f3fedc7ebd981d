/*
 * Holds one BreakingNews blended-stream Pagination so it can be nested inside
 * BreakingBlendedStream.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class BreakingBlendedPaginationStream(
    val pagination: BreakingNews.BreakingNewsData.BlendedStream.Pagination
)
