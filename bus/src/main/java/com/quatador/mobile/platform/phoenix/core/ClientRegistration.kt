/*
 * Registers this app instance as an OAuth client with the login service. register first creates a
 * keystore DCR key pair. When the experiment flag is on, it fetches a Play Integrity nonce, and if
 * the caller also allows attestation, signs it and turns the integrity token into attestation
 * data. generateClientRegistrationRequest builds the JSON body from the redirect URIs, the
 * software statement, the new public key as a JWK, and any attestation. register posts it to
 * getRegistrationUriString with the shared JSON headers plus cookies, and returns the parsed
 * ClientRegistrationResponse, or null if the call or parsing fails.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.android.play.core.integrity.IntegrityServiceException
import org.json.JSONException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.PublicKey

/** Class handling dynamic client registration (DCR) requests. */
@RequiresApi(api = Build.VERSION_CODES.M)
class ClientRegistration(
        private val context: Context,
        private val softwareStatementResourceId: Int
) {
    private val accountNetworkAPI: AccountNetworkApi = AccountNetworkApi.getInstance(context)

    /**
     * The resource is looked up as raw/sw_stmt in the app's own package; if it is absent the id is
     * 0 and opening it in getSoftwareStatement throws.
     */
    constructor(context: Context) : this(
        context,
        context.resources.getIdentifier(SOFTWARE_STATEMENT_RESOURCE_NAME, SOFTWARE_STATEMENT_RESOURCE_TYPE, context.packageName)
    )

    private fun isAppAttestationEnabled(context: Context) : Boolean {
        return ExperimentFlags.getInstance(context).isEnabled(ExperimentFlags.ExperimentFlag.APP_ATTESTATION_NONCE_ENABLED)
    }

    /**
     * For one redirect URI the body looks like {redirect_uris:[uri], software_statement,
     * jwks:{keys:[jwk]}, attestation:{...}, src, srcv, appid, appsrcv}. The attestation entry is
     * added only for a non-empty string, which must then parse as a JSON object.
     */
    internal fun generateClientRegistrationRequest(
            redirectUris: List<Uri>, publicKey: PublicKey, attestationJsonString: String
                                                  ): JsonObject {
        val clientRegistrationRequest: JsonObject = JsonObject()

        // add redirect_uris to client registration request
        val redirectUrisArray: JsonArray = JsonArray()
        for (i in redirectUris) {
            redirectUrisArray.add(i.toString())
        }
        clientRegistrationRequest.add(JSON_KEY_REDIRECT_URIS, redirectUrisArray)

        // add software statement to client registration request
        val softwareStatement = getSoftwareStatement()
        // The raw resource must hold a JSON object with a string softwareStatement field;
        // otherwise the lookup is null and asString fails.
        clientRegistrationRequest.addProperty(
                JSON_KEY_SOFTWARE_STATEMENT,
                softwareStatement["softwareStatement"].asString
                                             )

        // Add jwks to client registration request
        val keysArray: JsonArray = JsonArray()
        keysArray.add(KeyStoreUtils.generateJwkFromPublicKey(publicKey))
        val jwks: JsonObject = JsonObject()
        jwks.add(JSON_KEY_KEYS, keysArray)
        clientRegistrationRequest.add(JSON_KEY_JWKS, jwks)

        // attestation (attestation data) is only added when it is not empty
        if (!TextUtils.isEmpty(attestationJsonString)) {
            clientRegistrationRequest.add(
                JSON_KEY_ATTESTATION,
                gson.fromJson(attestationJsonString, JsonObject :: class.java)
            )
        }

        // add src and srcv
        clientRegistrationRequest.addProperty(JSON_KEY_SRC, "androidphnx")
        clientRegistrationRequest.addProperty(JSON_KEY_SRCV, "8.36.0")

        // add app id and app version
        clientRegistrationRequest.addProperty(JSON_KEY_APP_ID, context.packageName)
        clientRegistrationRequest.addProperty(JSON_KEY_APP_SRCV, BaseUri.getAppVersion(context))

        return clientRegistrationRequest
    }

    /**
     * Reads the whole raw resource as text, closing the stream through use, and parses it as a
     * single JSON object.
     */
    fun getSoftwareStatement(): JsonObject {
        val sw_stmtStream = context.resources.openRawResource(softwareStatementResourceId)
        val sw_stmt = sw_stmtStream.bufferedReader().use { it.readText() }
        return gson.fromJson(sw_stmt, JsonObject::class.java)
    }

    @VisibleForTesting
    fun getRegistrationUriString(): String {
        val loginHost = AppConfig.getLoginHost(context)
        val apiHost = "$API_PREFIX.${loginHost}"
        return Uri.Builder()
                .scheme("https")
                .authority(apiHost)
                .path(CLIENT_REGISTRATION_PATH)
                .appendQueryParameter("device_id",
                        AppUtils.deviceInfo.getDeviceId(context))
                .appendQueryParameter("device_name",
                        AppUtils.deviceInfo.getDeviceName(context))
                .appendQueryParameter("device_type",
                        AppUtils.deviceInfo.getDeviceType())
                .build().toString()
    }

    @Throws(IllegalStateException::class, IOException::class, GeneralSecurityException::class, JSONException::class)
    fun register(redirectUris: List<Uri>, enableAppAttestation: Boolean): ClientRegistrationResponse? {
        var response: ClientRegistrationResponse? = null
        // An empty list throws before any key is generated.
        if (redirectUris.isEmpty()) {
            throw IllegalStateException("Redirect URI List is empty")
        }

        val isDcrKeyPairAvailable = KeyStoreUtils.isDcrKeyPairAvailable(context)
        // An existing key pair is only reported; registration goes on and a new pair is generated
        // below.
        if (isDcrKeyPairAvailable) {
            Telemetry.getInstance().logError("phnx_dcr_keypair_found_but_registration_data_missing",
                "DCR register was called when the public key was already generated")
        }

        // It will be null if the key pair creation fails
        var publicKey: PublicKey? = null
        // Any exception from key generation is swallowed and leaves publicKey null, which then
        // throws IllegalStateException.
        try {
            publicKey = KeyStoreUtils.generateDCRKeyPair(context)
        } catch (e : Exception) {
        }

        // if publicKey is null we will not go through with the registration
        if (publicKey == null) {
            throw IllegalStateException("Dcr key generation failed")
        }

        // If App Attestation is disabled on phoenix, attestationJsonString is "".
        // If App Attestation is enabled on phoenix:
        // - attestationJsonString is "" if fails
        // - attestationJsonString is non-empty if succeed.
        var attestationJsonString = ""

        var attestationNonce : String = ""

        // Request a nonce when app attestation is enabled.
        if (isAppAttestationEnabled(context)) {
            try {
                Telemetry.getInstance().logEvent("phnx_play_int_init_app_attestion_call_with_bucket", null)

                attestationNonce = PlayIntegrity.requestNonce(context)
            } catch (e : IntegrityServiceException) {
                Telemetry.getInstance().logError("phnx_play_int_attest_failure", "Network exception: " + e.message)
            }
        }

        if (enableAppAttestation && !TextUtils.isEmpty(attestationNonce)) {
            var attestationSignedRequest = ""
            try {
                // Sign the nonce that is sent with the attestation request
                attestationSignedRequest = KeyStoreUtils.sign(context, attestationNonce) // This may throw
            } catch (e : Exception) {
                Telemetry.getInstance().logError("phnx_sign_failure", "Sign nonce exception: " + e.message)
                Telemetry.getInstance().logError("phnx_play_int_attest_failure", "Sign nonce exception: " + e.message)
            }

            // A signing failure leaves the signed request empty, which skips the token request and
            // is logged as an attestation failure.
            if (TextUtils.isEmpty(attestationSignedRequest)) {
                Telemetry.getInstance().logError("phnx_play_int_attest_failure", "Signed nonce is empty.")
            } else {
                // Request the attestation token for the signed nonce
                val resJsonStr = PlayIntegrity.requestAttestationToken(context, attestationSignedRequest)
                // An empty token response leaves attestationJsonString empty, so the request is
                // sent without attestation.
                if (!TextUtils.isEmpty(resJsonStr)) {
                    attestationJsonString = PlayIntegrity.buildAttestationData(context, resJsonStr, attestationNonce, attestationSignedRequest).toString()
                    Telemetry.getInstance().logEvent("phnx_pay_int_finish_app_attestion_call_with_bucket", null)
                }
            }
        }

        val clientRegistrationRequestModel = generateClientRegistrationRequest(
                redirectUris,
                publicKey,
                attestationJsonString
                                                                              )
        // Cookie headers are merged into the shared companion header map, which is then sent with
        // the request.
        clientRegistrationHeaders.putAll(AppUtils.Cookies.createRequestCookieHeader(context, null))

        // Any network or parsing exception is logged and leaves response null rather than
        // propagating to the caller.
        try {
            val clientRegistrationResponseString = accountNetworkAPI.execute(
                    context,
                    getRegistrationUriString(),
                    clientRegistrationHeaders,
                    gson.toJson(clientRegistrationRequestModel)
                                                                            )
            response = gson.fromJson(clientRegistrationResponseString,
                    ClientRegistrationResponse::class.java)
        } catch (e: Exception) {
            Telemetry.getInstance().logError("phnx_dcr_register_failure", e.message)
        }
        return response
    }

    companion object {
        const val API_PREFIX = "api"

        private const val SOFTWARE_STATEMENT_RESOURCE_NAME = "sw_stmt"
        private const val SOFTWARE_STATEMENT_RESOURCE_TYPE = "raw"

        const val CLIENT_REGISTRATION_PATH = "/oauth2/register"
        private val gson = Gson()
        /**
         * Shared by every instance; it starts with JSON Accept and Content-Type entries and gains
         * the cookie entries that register adds.
         */
        private var clientRegistrationHeaders: MutableMap<String, String> = mutableMapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json"
                                                                                        )

        // Json keys for phoenix request attestation fields.
        private const val JSON_KEY_JWKS = "jwks"
        private const val JSON_KEY_KEYS = "keys"
        private const val JSON_KEY_ATTESTATION = "attestation"

        private const val JSON_KEY_SRC = "src"
        private const val JSON_KEY_SRCV = "srcv"
        private const val JSON_KEY_REDIRECT_URIS = "redirect_uris"
        private const val JSON_KEY_SOFTWARE_STATEMENT = "software_statement"
        private const val JSON_KEY_APP_ID = "appid"
        private const val JSON_KEY_APP_SRCV = "appsrcv"
    }
}
