/*
 * Starts a TransitServer before each test and stops it afterwards, publishing the address returned
 * by start() as a system property for the test's duration.
 */
package com.weltevio.bustracker;

import org.junit.rules.ExternalResource;

import transit.server.BusTrackerServer;
import transit.server.TransitServer;

/**
 * Runs the bus server stand-in on 127.0.0.1 for a test and points the app's hosts at it through
 * the bustracker.server setting that AppConfig reads.
 */
public class ServerRule extends ExternalResource {
    private TransitServer server;

    @Override
    protected void before() throws Throwable {
        server = BusTrackerServer.create();
        System.setProperty("bustracker.server", server.start());
    }

    @Override
    protected void after() {
        // The property is cleared before the server stops, so no later code in the JVM reads the
        // address of a server that is gone.
        System.clearProperty("bustracker.server");
        server.stop();
    }
}
