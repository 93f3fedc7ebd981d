/*
 * Builds short-lived, signed JWT client assertions from the device's stored DCR key pair. The
 * constructor loads the key pair and fails if it is absent. getClientAssertionJwt signs a fresh
 * token on each call. getClientAssertionQueryParamsMap pairs that token with its assertion type as
 * the two form fields of a token request.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import io.jsonwebtoken.JwtBuilder
import io.jsonwebtoken.Jwts
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.PublicKey
import java.util.Date
import java.util.UUID

/** Class generating client assertion JWT. */
class ClientAssertion @Throws(IOException::class, GeneralSecurityException::class) constructor(
        private val appContext: Context,
        private val clientId: String
) {

    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, so each assertion expires five minutes after it is built.
         */
        private const val JWT_EXPIRY_IN_MS = 5 * 60 * 1000

        // system claim keys
        const val APP_CLIENT_ID_CLAIM = "app_client_id"
        const val APP_GUID = "app_guid"

        // form keys for auth token fetch request
        const val CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type"
        const val CLIENT_ASSERTION_TYPE_VALUE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
        const val CLIENT_ASSERTION_KEY = "client_assertion"
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private val keyPair: KeyPair

    @RequiresApi(Build.VERSION_CODES.M)
    val publicKey: PublicKey

    init {
        // retrieve
        keyPair = KeyStoreUtils.getDcrKeyPair(appContext) ?: throw IllegalArgumentException("KeyPair data cannot be retrieved")
        publicKey = KeyStoreUtils.getDcrKeyPair(appContext)!!.public
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun getClientAssertionJwt(authTokenUri: Uri): String {
        // The audience is the token URI and both issuer and subject are the clientId passed in. A
        // random UUID id makes each token distinct, and app_client_id comes from AppConfig rather
        // than from the constructor argument.
        val builder: JwtBuilder = Jwts.builder()
                .setAudience(authTokenUri.toString())
                .setHeaderParam("typ", "JWT")
                .setIssuer(clientId)
                .setSubject(clientId)
                .setIssuedAt(Date())
                .setNotBefore(Date())
                .setId(UUID.randomUUID().toString())
                .setExpiration(Date(System.currentTimeMillis() + JWT_EXPIRY_IN_MS))
                .claim(APP_CLIENT_ID_CLAIM, AppConfig(appContext).getClientID())

        // Adding App Guid parameter as part of JWT claim in the JWT
        val appGuidProvider = AppGuidProvider(appContext)
        // The app_guid claim is added only when a non-empty GUID is available.
        if (!appGuidProvider.guid.isNullOrEmpty()) {
            builder.claim(APP_GUID, appGuidProvider.guid)
        }
        // Signed with the stored private key; the JWT library picks the signature algorithm from
        // the key type.
        return builder.signWith(keyPair.private).compact()
    }

    @RequiresApi(23)
    fun getClientAssertionQueryParamsMap(authTokenUri: Uri): HashMap<String, String> {
        val assertion = getClientAssertionJwt(authTokenUri)
        val queryParams: HashMap<String, String> = HashMap()
        queryParams[CLIENT_ASSERTION_TYPE_KEY] = CLIENT_ASSERTION_TYPE_VALUE
        queryParams[CLIENT_ASSERTION_KEY] = assertion
        return queryParams
    }
}
