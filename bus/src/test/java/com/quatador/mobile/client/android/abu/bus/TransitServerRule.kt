package com.quatador.mobile.client.android.abu.bus

import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import transit.server.TransitServer

/** Runs the bus app's server stand-in for a test, the app's API setting pointing at it. */
class TransitServerRule : ExternalResource() {
    private lateinit var server: TransitServer

    override fun before() {
        server = BusAppServer.create()
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    override fun after() {
        System.clearProperty("bus.api.base")
        server.stop()
    }

    companion object {
        /** Lets the main looper and the app's background loads run until [done] holds (5 s at most). */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
            throw AssertionError("timed out")
        }
    }
}
