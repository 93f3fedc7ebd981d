package startup

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import logging.AppLogger

/**
 * Startup work that the libraries' content providers would otherwise do before Application.onCreate
 * (there is no manifest merger here): WorkManager is initialised once with the default setup.
 */
object StartupInitializer {

    @JvmStatic
    fun initialize(application: Application) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(application, Configuration.Builder().build())
        }
        AppLogger.log("startup done")
    }
}
