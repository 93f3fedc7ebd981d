/*
 * Release builds get a null context ID; other build types get a fresh random UUID string on each
 * call.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

import environment.AppEnvironment
import environment.BuildType

import java.util.UUID

fun createContextId(): String? {
    return if (AppEnvironment.Companion.getBuildType() == BuildType.Release) {
        null
    } else {
        UUID.randomUUID().toString()
    }
}
