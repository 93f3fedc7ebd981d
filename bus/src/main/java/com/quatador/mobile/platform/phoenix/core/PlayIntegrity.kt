/*
 * Supplies the parts of a Play Integrity attestation. requestNonce fetches a nonce and the caller
 * signs it; requestAttestationToken then asks Play for a token bound to the signed value.
 * buildAttestationData packs the token, the nonce and the signed nonce into one JSON object.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import org.json.JSONObject

/** App attestation for client registration through Play Integrity (blocking: off the main thread). */
object PlayIntegrity {
    /** A nonce from the sign-in server for the attestation. */
    @JvmStatic
    fun requestNonce(context: Context): String {
        val url = Uri.Builder().scheme("https").authority(AppConfig(context).apiHost).path("/oauth2/attestation/nonce").build()
        // Throws if the body is not JSON or has no nonce; unlike the token request, there is no
        // fallback here.
        return JSONObject(AccountNetworkApi.getInstance(context).get(context, url.toString(), null)).getString("nonce")
    }

    /** Play's integrity token for the signed nonce, or "" when Play services cannot give one. */
    @JvmStatic
    fun requestAttestationToken(context: Context, signedNonce: String): String = try {
        // Tasks.await blocks until Play answers and throws on failure, which the catch turns into
        // a logged error and an empty token.
        Tasks.await(IntegrityManagerFactory.create(context)
                .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(signedNonce).build())).token()
    } catch (e: Exception) {
        Telemetry.getInstance().logError("phnx_play_int_attest_failure", e.message)
        ""
    }

    @JvmStatic
    fun buildAttestationData(context: Context, token: String, nonce: String, signedNonce: String): JSONObject =
            JSONObject().put("type", "play_integrity").put("token", token).put("nonce", nonce).put("signed_nonce", signedNonce)
}
