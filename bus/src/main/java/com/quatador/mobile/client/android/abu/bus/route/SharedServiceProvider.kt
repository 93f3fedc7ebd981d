/*
 * Builds a SharedService through the factory from the current feature settings each time it is
 * invoked. No instance is kept here.
 */
package com.quatador.mobile.client.android.abu.bus.route

import core.Features
import shared.SharedService
import shared.SharedServiceFactory

internal object SharedServiceProvider : Function0<SharedService> {

    override fun invoke(): SharedService {
        return SharedServiceFactory.create(Features.getInstance().getSettings())
    }
}
