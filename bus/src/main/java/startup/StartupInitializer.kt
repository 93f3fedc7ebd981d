/*
 * Called with the Application at start: it makes sure WorkManager is set up, enqueues the unique
 * bus data update work and logs that startup is done.
 */
package startup

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import logging.AppLogger

/**
 * Startup work that the libraries' content providers would otherwise do before Application.onCreate
 * (there is no manifest merger here): WorkManager is initialised once with the default setup. Then
 * the bus data update runs, once per start.
 */
object StartupInitializer {

    const val DATABASE_UPDATE_WORK = "database_update"

    @JvmStatic
    fun initialize(application: Application) {
        // Checked first because WorkManager.initialize throws if WorkManager is already
        // initialised.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(application, Configuration.Builder().build())
        }
        // With KEEP, a new request is dropped while work named database_update is still queued or
        // running, so repeated calls don't stack updates.
        WorkManager.getInstance(application).enqueueUniqueWork(
            DATABASE_UPDATE_WORK, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(DatabaseUpdateWorker::class.java)
        )
        AppLogger.log("startup done")
    }
}
