/*
 * Describes how a get-subscriptions request identifies the user and is assembled through a
 * one-shot Builder. Only one of the four setters may be called per Builder; each checks
 * isAuthenticationInformationAlreadySet first and throws UserInformationAlreadySetException on a
 * second call. The setters choose between an explicit type and value pair, namespace plus cookie
 * or bearer-token headers with useGuidAsValue set, or no association. build copies the chosen
 * fields into a new request whose fields are internal to the module.
 */
package com.quatador.mobile.shadowfax

import java.net.HttpCookie

/**
 * Defines GetSubscription strategy. It includes type, value and associated account information.
 */
class GetSubscriptionRequest private constructor() {
    internal var type: String? = null
    internal var value: String? = null
    internal var useGuidAsValue = false
    internal var isWithAssociation = false
    internal var authenticationHeaders: Map<String, String> = emptyMap()

    class Builder {
        // Every setter checks this flag first and then sets it, so a second setter call, even of
        // the same setter, throws before anything changes.
        var isAuthenticationInformationAlreadySet = false
        private var authenticationHeaders: Map<String, String> = emptyMap()
        private var type: String? = null
        private var value: String? = null
        private var useGuidAsValue = false
        private var isWithAssociation = false
        fun build(): GetSubscriptionRequest {
            // Calling no setter is allowed: the request then has null type and value, both flags
            // false and empty headers, the same as withoutAssociation.
            val request = GetSubscriptionRequest()
            request.type = type
            request.value = value
            request.useGuidAsValue = useGuidAsValue
            request.isWithAssociation = isWithAssociation
            request.authenticationHeaders = authenticationHeaders
            return request
        }

        @Throws(UserInformationAlreadySetException::class)
        fun setAssociationWithTypeAndValue(type: String, value: String): Builder {
            if (isAuthenticationInformationAlreadySet) {
                throw UserInformationAlreadySetException()
            }
            useGuidAsValue = false
            isWithAssociation = true
            this.type = type
            this.value = value
            authenticationHeaders = emptyMap()
            isAuthenticationInformationAlreadySet = true
            return this
        }

        @Throws(UserInformationAlreadySetException::class)
        fun setAssociationWithYTCookies(namespace: String, cookies: List<HttpCookie>): Builder {
            if (isAuthenticationInformationAlreadySet) {
                throw UserInformationAlreadySetException()
            }
            // Produces a two-entry map: x-cp-namespace holds the namespace, and Cookie holds the
            // list flattened by ShadowfaxUtil.formatCookieListToString.
            val headers: MutableMap<String, String> = HashMap()
            headers[NAMESPACE_KEY] = namespace
            headers[COOKIE_KEY] = ShadowfaxUtil.formatCookieListToString(cookies)
            authenticationHeaders = headers
            // Header-based association clears type and value and sets useGuidAsValue instead, so a
            // request never carries both forms.
            useGuidAsValue = true
            isWithAssociation = true
            type = null
            value = null
            isAuthenticationInformationAlreadySet = true
            return this
        }

        @Throws(UserInformationAlreadySetException::class)
        fun setAssociationWithAccessToken(namespace: String, accessToken: String): Builder {
            if (isAuthenticationInformationAlreadySet) {
                throw UserInformationAlreadySetException()
            }
            val headers: MutableMap<String, String> = HashMap()
            headers[NAMESPACE_KEY] = namespace
            // The token gets the "Bearer " prefix, so "abc" is sent as "Bearer abc" under
            // Authorization, next to x-cp-namespace.
            headers[ACCESS_TOKEN_KEY] = "$ACCESS_TOKEN_BEARER_PREFIX$accessToken"
            authenticationHeaders = headers
            useGuidAsValue = true
            isWithAssociation = true
            type = null
            value = null
            isAuthenticationInformationAlreadySet = true
            return this
        }

        @Throws(UserInformationAlreadySetException::class)
        fun withoutAssociation(): Builder {
            if (isAuthenticationInformationAlreadySet) {
                throw UserInformationAlreadySetException()
            }
            useGuidAsValue = false
            isWithAssociation = false
            type = null
            value = null
            authenticationHeaders = emptyMap()
            isAuthenticationInformationAlreadySet = true
            return this
        }
    }

    companion object {
        private const val NAMESPACE_KEY = "x-cp-namespace"
        private const val ACCESS_TOKEN_KEY = "Authorization"
        private const val COOKIE_KEY = "Cookie"
        private const val ACCESS_TOKEN_BEARER_PREFIX = "Bearer "
    }
}
