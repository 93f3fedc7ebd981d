/*
 * Parses the decrypted text once. Text that does not parse becomes an empty object, so both
 * accessors then return null instead of throwing.
 */
package com.quatador.mobile.platform.phoenix.core

import org.json.JSONException
import org.json.JSONObject

/** A decrypted partner code: the JSON answer with the partner's auth code and the state it sent. */
internal class PartnerAuthResponse(response: String) {
    private val json = try {
        JSONObject(response)
    } catch (e: JSONException) {
        JSONObject()
    }

    /**
     * optString gives "" for a missing key, and ifEmpty maps that to null.
     */
    fun authCode(): String? = json.optString("code").ifEmpty { null }

    fun state(): String? = json.optString("state").ifEmpty { null }
}
