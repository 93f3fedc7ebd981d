/*
 * Models the dashboard's promotion cards as a sealed hierarchy of two variants, Normal and
 * Podcast, each tagged with a CardKey and sharing url and name. The companion parses a JSON object
 * by its "type" field. It builds Normal cards itself and hands podcast cards to a suspend callback
 * from the caller, while createPodcast picks the payload by whether an episode id is present.
 * getViewType and getClazzFromViewType convert between variant classes and integer view types
 * through the single mapping table.
 */
package com.quatador.mobile.client.android.abu.bus.model

import org.json.JSONObject

sealed class DashboardPromotion(
    open val cardKey: CardKey,
    open val url: String,
    open val name: String,
) {
    enum class CardKey {
        Normal,
        Podcast,
    }

    data class Normal(
        val title: String,
        val description: String,
        val icon: String?,
        val homeAction: String?,
        override val url: String,
        override val name: String,
    ) : DashboardPromotion(CardKey.Normal, url, name)

    data class Podcast(
        val title: String,
        val artistName: String,
        val coverUrl: String?,
        override val url: String,
        override val name: String,
        val podcastPayload: PodcastPayload,
    ) : DashboardPromotion(CardKey.Podcast, url, name) {
        sealed class PodcastPayload {
            data class PodcastOnly(val podcastId: String) : PodcastPayload() {
                override fun toString(): String = "Podcast(podcastId=$podcastId)"
            }
            data class Episode(
                val podcastId: String,
                val episodeId: String,
            ) : PodcastPayload()
        }
    }

    /**
     * Looks up the runtime class in mapping, so a Normal gives 0 and a Podcast gives 1; a class
     * absent from the map falls back to UNDEFINED (-1).
     */
    fun getViewType(): Int = mapping[this.javaClass] ?: UNDEFINED

    companion object {
        const val UNDEFINED = -1

        private const val PROMOTION_TYPE_PROMOTION = "promotion"
        private const val PROMOTION_TYPE_PODCAST = "podcast"

        val mapping = mapOf(
            Normal::class.java to 0,
            Podcast::class.java to 1,
        )

        /**
         * first throws NoSuchElementException when no entry has the given value, for example
         * UNDEFINED (-1) or 2.
         */
        fun getClazzFromViewType(viewType: Int) =
            mapping.entries.first { it.value == viewType }.key

        suspend fun create(
            json: JSONObject,
            podcastCtor: suspend () -> DashboardPromotion?,
        ): DashboardPromotion? {
            // Matching ignores case because the type is lowercased, so "Podcast" and "PODCAST"
            // both select the podcast branch; a missing or unrecognised type returns null.
            return when (json.optString("type").lowercase()) {
                // getString throws when title, name or subtitle is missing, and the catch turns
                // that into null, while icon and url fall back to empty strings; description joins
                // name and subtitle, e.g. "Bus" and "New" become "Bus・New".
                PROMOTION_TYPE_PROMOTION -> try {
                    Normal(
                        title = json.getString("title"),
                        icon = json.optString("icon", ""),
                        url = json.optString("url", ""),
                        homeAction = json.optString("homeAction"),
                        name = json.getString("name"),
                        description = "${json.getString("name")}・${json.getString("subtitle")}",
                    )
                } catch (e: Exception) {
                    null
                }
                // The JSON object is not passed to the callback, so the caller must already hold
                // whatever podcast data it needs.
                PROMOTION_TYPE_PODCAST -> podcastCtor()
                else -> null
            }
        }

        /**
         * A non-null episodeId yields an Episode payload carrying both ids; null yields
         * PodcastOnly with just podcastId.
         */
        fun createPodcast(
            title: String,
            artistName: String,
            coverUrl: String?,
            url: String,
            name: String,
            podcastId: String,
            episodeId: String?,
        ): DashboardPromotion = if (episodeId != null) Podcast(
            title = title,
            artistName = artistName,
            coverUrl = coverUrl,
            url = url,
            name = name,
            podcastPayload = Podcast.PodcastPayload.Episode(
                podcastId = podcastId,
                episodeId = episodeId,
            ),
        ) else Podcast(
            title = title,
            artistName = artistName,
            coverUrl = coverUrl,
            url = url,
            name = name,
            podcastPayload = Podcast.PodcastPayload.PodcastOnly(podcastId),
        )
    }
}
