/*
 * Models a breaking-news feed for JSON parsing with Gson: a root holds optional data, which holds
 * a blended stream made of pagination counts and a list of stream items, each with optional
 * content carrying URLs, dates, text and a thumbnail. Every field has a default, so a key missing
 * from the JSON leaves an empty string, zero or null. Lists are kept in private nullable fields
 * and read through getters that turn null into an empty list, so callers can loop without null
 * checks. The thumbnail picks a display URL from its resolutions, falling back to the original
 * image.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.annotations.SerializedName

@StabilityInferred(parameters = 0)
data class BreakingNews(
    val data: BreakingNewsData? = null,
) {
    @StabilityInferred(parameters = 0)
    data class BreakingNewsData(
        val blendedStream: BlendedStream? = null,
    ) {
        @StabilityInferred(parameters = 0)
        data class BlendedStream(
            val pagination: Pagination? = null,
            @SerializedName("stream") private val _stream: List<Stream>? = null,
        ) {
            /**
             * Returns an empty list when the field is null, for example when the key is absent and
             * the null default stays.
             */
            val stream: List<Stream>
                get() = _stream ?: emptyList()

            @StabilityInferred(parameters = 1)
            data class Pagination(
                val requestedCount: Int = 0,
                val remainingCount: Int = 0,
                val uuids: String = "",
            )

            @StabilityInferred(parameters = 0)
            data class Stream(
                val id: String = "",
                val contentType: String = "",
                val type: String = "",
                val content: StreamContent? = null,
            ) {
                @StabilityInferred(parameters = 0)
                data class StreamContent(
                    val id: String = "",
                    val title: String = "",
                    val canonicalUrl: CanonicalUrl? = null,
                    val clickThroughUrl: ClickThroughUrl? = null,
                    val modifiedTime: String = "",
                    val pubDate: String = "",
                    val description: String = "",
                    val summary: String = "",
                    val providerContentUrl: String = "",
                    val thumbnail: Thumbnail? = null,
                ) {
                    @StabilityInferred(parameters = 1)
                    data class CanonicalUrl(
                        val url: String = "",
                    )

                    @StabilityInferred(parameters = 1)
                    data class ClickThroughUrl(
                        val url: String = "",
                    )

                    @StabilityInferred(parameters = 0)
                    data class Thumbnail(
                        val originalUrl: String = "",
                        val originalHeight: Int = 0,
                        val originalWidth: Int = 0,
                        @SerializedName("resolutions") private val _resolutions: List<Resolution>? = emptyList(),
                    ) {
                        /**
                         * Same null-to-empty rule as stream, so findImageUrl never loops over
                         * null.
                         */
                        val resolutions: List<Resolution>
                            get() = _resolutions ?: emptyList()

                        /**
                         * Scans resolutions in order and returns the URL of the first one tagged
                         * "100x100". For example, with tags "original" then "100x100", it returns
                         * the second URL. With no match, or an empty list, it returns originalUrl,
                         * which may be "".
                         */
                        fun findImageUrl(): String {
                            for (resolution in resolutions) {
                                // The safe call skips a null entry in the list, and putting the
                                // literal first keeps the comparison free of null errors.
                                if ("100x100" == resolution?.tag) {
                                    return resolution.url
                                }
                            }
                            return originalUrl
                        }

                        @StabilityInferred(parameters = 1)
                        data class Resolution(
                            val url: String = "",
                            val width: Int = 0,
                            val height: Int = 0,
                            val tag: String = "",
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val CONTENT_TYPE_VIDEO = "VIDEO"
        const val CONTENT_TYPE_WEBPAGE = "WEBPAGE"
        const val CONTENT_TYPE_STORY = "STORY"
        const val CONTENT_TYPE_SLIDESHOW = "SLIDESHOW"
    }
}
