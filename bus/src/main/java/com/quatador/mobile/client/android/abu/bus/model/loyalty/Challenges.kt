/*
 * Models challenges, each with execution counts, a state and levels whose reward badges carry
 * icons and a free-form description string. The badge's derived text properties parse that
 * description as JSON again on every access, and each reads a single key from it.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class Challenges(val challenges: List<Challenge>?) {
    data class Challenge(
        val currentExecutionTimes: Int?,
        val maxExecutionTimes: Int?,
        val defaultChallengeLevelId: String?,
        val state: STATE?,
        val name: String?,
        val tag: String?,
        val challengeLevels: List<ChallengeLevel>?,
        val degree: Int?
    ) {
        data class ChallengeLevel(
            val degree: Int?,
            val rewardBadges: List<RewardBadge>?
        ) {
            data class RewardBadge(
                val description: String?,
                val name: String?,
                val icons: List<Icon>,
                val id: Int
            ) {
                // Description is a JSON object; unparsable content yields an empty result.
                val greetings: List<String>
                    get() = try {
                        mutableListOf<String>().apply {
                            val jsonObject = JSONObject(description ?: "")
                            // getJSONArray throws when "greetings" is missing or not an array, so
                            // the whole list falls back to empty rather than partial.
                            val jsonArray = jsonObject.getJSONArray("greetings")
                            (0 until jsonArray.length()).map { jsonArray[it] }.forEach {
                                // Non-string entries are skipped, not converted, so ["Hi", 3]
                                // yields only "Hi".
                                if (it is String) {
                                    add(it)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        emptyList()
                    }

                val longDescription: String
                    get() = try {
                        val jsonObject = JSONObject(description ?: "")
                        // getString throws when "desc" is absent; a non-string value such as a
                        // number is coerced to its text form.
                        jsonObject.getString("desc")
                    } catch (e: Exception) {
                        ""
                    }

                val shortDescription1: String
                    get() = try {
                        val jsonObject = JSONObject(description ?: "")
                        // Throws, and so yields the empty string, when "shortDesc" is missing,
                        // empty or has a non-string first entry.
                        jsonObject.getJSONArray("shortDesc")[0] as String
                    } catch (e: Exception) {
                        ""
                    }

                val shortDescription2: String
                    get() = try {
                        val jsonObject = JSONObject(description ?: "")
                        // Needs at least two entries in "shortDesc"; a one-entry array gives a
                        // first line and an empty second.
                        jsonObject.getJSONArray("shortDesc")[1] as String
                    } catch (e: Exception) {
                        ""
                    }

                data class Icon(val url: String?)
            }
        }
    }

    /**
     * Gson maps each wire string to its constant through the SerializedName annotations, so
     * constants can be renamed without changing the JSON.
     */
    enum class STATE {
        @SerializedName("DRAFT")
        DRAFT,

        @SerializedName("ACTIVATED")
        ACTIVATED,

        @SerializedName("TERMINATED")
        TERMINATED,

        @SerializedName("NOT_STARTED")
        NOT_STARTED,

        @SerializedName("ONGOING")
        ONGOING,

        @SerializedName("ENDED")
        ENDED,

        @SerializedName("DELETED")
        DELETED
    }
}
