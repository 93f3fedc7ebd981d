/*
 * Carries the push SDK's requests, request bodies and replies to and from the push backend.
 * AssociateRequest, RegisterRequest and SubscribeRequest hold what a caller asks for, with its
 * authentication headers. RequestData shapes the JSON bodies that Gson writes. ResponseData reads
 * the backend's answers with org.json, and Association and Subscription turn the returned arrays
 * into lists for the IRequestCallback callbacks. ErrorLoggingResponse gathers what a failed
 * request reports.
 */
package com.quatador.mobile.shadowfax

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpCookie

/**
 * Adds ("add") or removes ("remove") an association of this registration with a user: a type
 * and value (e.g. "guid" and the user's id), or the account's own id (useGuidAsValue, taken
 * from the account cookies), with optional attributes.
 */
class AssociateRequest @JvmOverloads constructor(
    val operation: String,
    val type: String?,
    val value: String?,
    val useGuidAsValue: Boolean = false,
    val attributesJson: JSONObject? = null,
    val authenticationHeaders: MutableMap<String, String>? = null,
    val accountAuthCookies: List<HttpCookie> = emptyList(),
)

/** Registers this device; the SDK adds the cookie header. */
class RegisterRequest @JvmOverloads constructor(var authenticationHeaders: MutableMap<String, String>? = null)

/** Adds ("add") or removes ("remove") subscriptions of this registration to topics. */
class SubscribeRequest @JvmOverloads constructor(
    val operation: String,
    val topics: List<String>,
    val authenticationHeaders: Map<String, String> = emptyMap(),
)

/** A request builder was given its user information twice. */
class UserInformationAlreadySetException : Exception("The user information of this request is already set")

/** Request bodies sent to the push backend, as Gson writes them. */
object RequestData {
    class Association {
        @SerializedName("operation") var operation: String? = null
        @SerializedName("useGuidAsValue") var useGuidAsValue = false
        @SerializedName("type") var type: String? = null
        @SerializedName("value") var value: String? = null
        @SerializedName("attributes") var attributes: JsonObject? = null
    }

    class GetSubscriptions {
        /**
         * Nested under "association", for example the object that
         * Subscription.createRawAssociation builds.
         */
        @SerializedName("association") var associationJson: JsonObject? = null

        /**
         * Uses the shared Gson instance from ShadowfaxUtil, so any settings made there also shape
         * this body.
         */
        fun toJson(): String = ShadowfaxUtil.getGson().toJson(this)
    }

    /**
     * Serializes as {"operation": ..., "topics": [...]}, with the topics in list order.
     */
    class Subscription(@SerializedName("operation") val operation: String, @SerializedName("topics") val topics: List<String>) {
        fun toJson(): String = ShadowfaxUtil.getGson().toJson(this)

        companion object {
            @JvmStatic
            fun createRawAssociation(useGuidAsValue: Boolean, type: String?, value: String?): JsonObject = JsonObject().apply {
                addProperty("useGuidAsValue", useGuidAsValue)
                type?.let { addProperty("type", it) }
                value?.let { addProperty("value", it) }
            }
        }
    }
}

/** Answers of the push backend. */
object ResponseData {
    class RegisterResponse(response: String) {
        /**
         * JSONObject and getString throw JSONException when the text is not JSON or has no
         * "registrationId", so building this object can throw.
         */
        val registrationId: String = JSONObject(response).getString("registrationId")
    }

    class GetAssociationsResponse(response: String) {
        /**
         * Throws JSONException when "associations" is missing or is not an array.
         */
        val associations: JSONArray = JSONObject(response).getJSONArray("associations")
    }

    class GetSubscriptionsResponse(response: String) {
        /**
         * Throws JSONException when "subscriptions" is missing or is not an array.
         */
        val subscriptions: JSONArray = JSONObject(response).getJSONArray("subscriptions")
    }
}

/** One association of this registration, as the backend lists it. */
data class Association(val type: String, val value: String, val attributes: JSONObject?) {
    companion object {
        @JvmStatic
        fun fromJSONArray(array: JSONArray): List<Association> = (0 until array.length()).map { i ->
            val json = array.getJSONObject(i)
            // type and value are required, and one missing key throws and fails the whole list;
            // attributes is null when absent or not an object.
            Association(json.getString("type"), json.getString("value"), json.optJSONObject("attributes"))
        }
    }
}

/** One topic this registration is subscribed to. */
data class Subscription(val topic: String) {
    /**
     * Each element must be an object with a "topic" string; a bad element throws instead of being
     * skipped.
     */
    companion object {
        @JvmStatic
        fun fromJSONArray(array: JSONArray): List<Subscription> = (0 until array.length()).map { i ->
            Subscription(array.getJSONObject(i).getString("topic"))
        }
    }
}

/**
 * Plain success or failure of a request, with the same error code and message shape as the nested
 * list callbacks.
 */
interface IRequestCallback {
    fun onSuccess()
    fun onError(errorCode: Int, errorMessage: String?)

    interface GetAssociationCallback {
        fun onSuccess(associations: List<Association>)
        fun onError(errorCode: Int, errorMessage: String?)
    }

    interface IGetSubscriptionCallback {
        fun onSuccess(subscriptions: List<Subscription>)
        fun onError(errorCode: Int, errorMessage: String?)
    }
}

/** What a failed request reports: the SDK's error code and message, and the event to log. */
class ErrorLoggingResponse {
    /**
     * LinkedHashMap keeps the parameters in the order they were put in.
     */
    var params: MutableMap<String, String> = LinkedHashMap()
    /**
     * Stays empty, zero or blank until the failing request fills it in.
     */
    var eventName: String = ""
    var requestErrorCode: Int = 0
    var errorMsg: String = ""
}
