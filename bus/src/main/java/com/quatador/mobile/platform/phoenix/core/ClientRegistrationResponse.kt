package com.quatador.mobile.platform.phoenix.core

import android.net.Uri
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.net.URI

/**
 * DCR response definition.
 */
class ClientRegistrationResponse {
    /** Returns the client id */
    @Expose
    @SerializedName("client_id")
    var clientId: String? = null
        /**
         * Setters are private. Values come only from Gson filling the fields, so any field is null
         * when its key is absent from the JSON.
         */
        private set

    /** Returns the client_id_issued_at value */
    @Expose
    @SerializedName("client_id_issued_at")
    var clientIdIssuedAt: Long? = null
        private set

    /**
     * The name of the client.
     */
    @Expose
    @SerializedName("client_name")
    var clientName: String? = null
        private set

    @Expose
    @SerializedName("tos_uri")
    var tosUri: URI? = null
        /**
         * java.net.URI is parsed by Gson from its string form.
         */
        private set

    @Expose
    @SerializedName("policy_uri")
    var policyUri: URI? = null
        private set

    @Expose
    @SerializedName("logo_uri")
    var logoUri: Uri? = null
        private set

    /** Returns "software_id" in DCR response. */
    @Expose
    @SerializedName("software_id")
    var softwareId: String? = null
        private set

    /** Returns "software_version" in DCR response. */
    @Expose
    @SerializedName("software_version")
    var softwareVersion: String? = null
        private set

    @Expose
    @SerializedName("contacts")
    var contacts: List<String>? = null
        private set

    /** Returns subject types in DCR response */
    @Expose
    @SerializedName("subject_type")
    var subjectType: String? = null
        private set

    /**
     * Returns the default grant types that the client can use when requesting tokens at the token
     * endpoint
     */
    @Expose
    @SerializedName("grant_types")
    var grantTypes: List<String>? = null
        private set

    /** Returns the default response types that the client can use at the authorization endpoint */
    @Expose
    @SerializedName("response_types")
    var responseTypes: List<String>? = null
        private set

    /** Returns the scope */
    @Expose
    @SerializedName("scope")
    var scopes: String? = null
        private set

    /**
     * Returns information about the authentication method the client uses at the
     * token_end_point.
     */
    @Expose
    @SerializedName("token_endpoint_auth_method")
    var tokenEndpointAuthMethod: String? = null
        private set

    /**
     * Returns the signing algorithm for the client's token endpoint with an asymmetric key
     */
    @Expose
    @SerializedName("token_endpoint_auth_signing_alg")
    var tokenEndpointAuthSigningAlgorithm: String? = null
        private set

    /** Returns the error, if any */
    @Expose
    @SerializedName("error")
    var error: String? = null
        /**
         * A non-null error may come with the other fields unset, so check it before using
         * clientId.
         */
        private set

    /** Returns the list of redirectURIs that the client can use at the redirect endpoint */
    @Expose
    @SerializedName("redirect_uris")
    var redirectUris: List<URI>? = null
        /**
         * Entries are java.net.URI, unlike the android.net.Uri list passed to register.
         */
        private set

    /** Returns software statement */
    @Expose
    @SerializedName("software_statement")
    var softwareStatement: String? = null
        private set
}
