/*
 * A JUnit rule: before each test it starts a new server and points bus.api.base at a path under
 * it, and afterwards it clears the property and stops the server.
 */
package com.quatador.mobile.client.android.abu.bus

import org.junit.rules.ExternalResource
import transit.server.BusAppServer

/** The bus app's server stand-in for one test, with the setting bus.api.base pointing at it. */
class ApiServerRule : ExternalResource() {
    private val server = BusAppServer.create()

    override fun before() {
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    override fun after() {
        System.clearProperty("bus.api.base")
        server.stop()
    }
}
