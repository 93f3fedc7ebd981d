/*
 * Supplies a ServiceAuthenticator, built on the given service, to the base authenticator service.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Service

open class AuthenticatorService : AbstractAuthenticatorService<ServiceAuthenticator>() {
    override fun createAuthenticator(service: Service): ServiceAuthenticator {
        return ServiceAuthenticator(service)
    }
}
