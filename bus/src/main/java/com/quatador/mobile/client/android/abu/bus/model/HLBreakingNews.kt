/*
 * Mirrors a nested breaking-news payload: a stream of items, each with an id, a content type and
 * content that carries a title plus canonical and click-through URLs. Every field is nullable, so
 * readers must check each level before using a title or URL.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class HLBreakingNews (
    val stream: List<Stream>? = null
) {
    @StabilityInferred(parameters = 1)
    data class Stream (

        val id: String?,
        val contentType: String?,
        val content: Content?

    ) {
        @StabilityInferred(parameters = 1)
        data class Content (

            val title: String?,
            val canonicalUrl: CanonicalUrl?,
            val clickThroughUrl: ClickThroughUrl?

        ) {
            @StabilityInferred(parameters = 1)
            data class CanonicalUrl (

                val url: String?

            )

            @StabilityInferred(parameters = 1)
            data class ClickThroughUrl (

                val url: String?

            )
        }
    }
}
