/*
 * A JUnit rule that installs AndroidKeyStoreStandIn, starts a BusAppServer and publishes its base
 * and user list as system properties before each test, then clears both properties and stops the
 * server after.
 */
package com.quatador.mobile.platform.phoenix.core

import device.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource
import transit.server.BusAppServer

/** The sign-in stand-in for one test, with bus.login.base pointing at it and its users alice and bob. */
class LoginServerRule : ExternalResource() {
    private val server = BusAppServer.create()
    /** Where the stand-in serves (its hosts below it). */
    lateinit var base: String

    override fun before() {
        AndroidKeyStoreStandIn.install()
        base = server.start()
        System.setProperty("bus.login.base", base)
        System.setProperty("bus.login.users", "alice:wonder1,bob:builder2")
    }

    override fun after() {
        System.clearProperty("bus.login.base")
        System.clearProperty("bus.login.users")
        server.stop()
    }
}
