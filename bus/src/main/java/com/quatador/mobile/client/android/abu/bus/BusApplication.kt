/*
 * Reports a fixed app name and, on creation, sets up logging and startup initialization, runs the
 * base class setup, then starts logging and forces light mode.
 */
package com.quatador.mobile.client.android.abu.bus

import androidx.appcompat.app.AppCompatDelegate
import logging.AppLogger
import startup.StartupInitializer

open class BusApplication : BaseApplication(false) {

    override fun appName(): String {
        val appNameBusTracker = "BusTrackerTaichung"
        return appNameBusTracker
    }

    override fun onCreate() {
        AppLogger.setup(this)
        StartupInitializer.initialize(this)
        // Setup and initialization run first so they are done before BaseApplication's onCreate
        // runs.
        super.onCreate()
        AppLogger.start()
        AppCompatDelegate
            .setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }
}
