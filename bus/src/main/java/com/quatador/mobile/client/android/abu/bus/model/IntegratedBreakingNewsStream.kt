/*
 * Combines two optional breaking-news sources in one payload. One is a stream of BreakingNews
 * stream items and the other is an HLBreakingNews, and either may be null.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class IntegratedBreakingNewsStream (
    val data: IntegratedBreakingNewsStreamData? = null
) {
    @StabilityInferred(parameters = 0)
    data class IntegratedBreakingNewsStreamData(
        val busBreakingNews: StreamData? = null,
        val hlBreakingNews: HLBreakingNews? = null
    ) {
        @StabilityInferred(parameters = 0)
        data class StreamData(
            val stream: List<BreakingNews.BreakingNewsData.BlendedStream.Stream>? = null
        )
    }
}
