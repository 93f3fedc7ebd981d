/*
 * Decides whether to refresh the local bus database and does so in the background: doWork reads
 * settings and the server hash and version, then downloads a whole database, refreshes single
 * routes from a hash list, or only reports a status. Each branch goes through setWorkStatus, which
 * keeps the latest status in a field and publishes it as progress. At the end that status becomes
 * the worker's success output. statusFromWorkInfo reads it back by ordinal from either the output
 * or the progress data.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import database.BusDatabaseHelper
import database.DatabaseWriter
import model.BusRoute
import network.NetworkMonitor
import network.ServerUrls
import settings.RouteQueue
import settings.ThemeColors
import dispatcher.DispatcherProvider
import download.DatabaseDownloader
import route.RouteSource
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.SparseIntArray
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DatabaseUpdateWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    /**
     * Holds the last status set. It stays null until setWorkStatus runs, and doWork turns it into
     * output data, or Data.EMPTY if it is still null.
     */
    private var status: UpdateStatus? = null
    private val downloader = DatabaseDownloader()
    private val dispatcher: CoroutineDispatcher = DispatcherProvider.io()

    override suspend fun doWork(): Result {
        val settings = ThemeColors(applicationContext)
        val lastCheck = settings.lastCheckTime()
        val regionChanged = settings.savedRegion() != settings.currentRegion()
        val mode = settings.autoUpdateSetting()

        val force = inputData.getBoolean(DATA_FORCE_UPDATE, false)
        // A check is due once the clock has passed the stored time. A true force flag in the input
        // makes it due no matter what that time is.
        val checkDue = System.currentTimeMillis() > lastCheck || force
        if (regionChanged || checkDue) {
            val localVersion = settings.localVersion()
            val hash = downloader.getServerHash()
            val version = downloader.getServerVersion(hash, settings.currentRegion())
            val wifi = NetworkMonitor.get().isOnWifi()
            val allow =
                mode == ThemeColors.AutoUpdate.Enabled ||
                        (mode == ThemeColors.AutoUpdate.EnabledWifiOnly && wifi)
            val downloadAllow = force || allow

            // A region change downloads the server database whatever the version numbers or the
            // download permission.
            if (regionChanged) {
                downloadDatabase(
                    url = ServerUrls.buildUrl(hash),
                    serverVersion = version,
                    region = settings.currentRegion()
                )
            } else if (version > localVersion) {
                // A newer server version is downloaded only when allowed. Otherwise the worker
                // reports UPDATE_NOTIFICATION and changes nothing.
                if (downloadAllow) {
                    downloadDatabase(
                        url = ServerUrls.buildUrl(hash),
                        serverVersion = version,
                        region = settings.currentRegion()
                    )
                } else setWorkStatus(UpdateStatus.UPDATE_NOTIFICATION)
            } else if (settings.needsHashList()) downloadHashList()
            else setWorkStatus(UpdateStatus.SUCCESS)
        } else notifyUpdateSuccess()

        val outputData = status?.let {
            buildProgressData(it)
        } ?: Data.EMPTY
        return Result.success(outputData)
    }

    private suspend fun downloadDatabase(url: String, serverVersion: Int, region: ThemeColors.Region) {
        val result = downloader.downloadDatabase(
            context = applicationContext,
            url = url,
            serverVersion = serverVersion,
            region = region
        )

        // A failed result sets FAILED and returns early, so SUCCESS below is set only after a good
        // download.
        result.getOrElse {
            setWorkStatus(UpdateStatus.FAILED)
            return
        }

        setWorkStatus(UpdateStatus.SUCCESS)
    }

    private suspend fun downloadHashList() {
        try {
            withContext(dispatcher) {
                val settings = ThemeColors(applicationContext)
                setWorkStatus(UpdateStatus.CHECKING)
                val serverHashes = RouteSource.fetchHashList()
                val queue = RouteQueue(applicationContext).also { q -> q.load(serverHashes) }
                // With no added, changed or removed routes, the hash list is still marked updated,
                // so routes are not reprocessed.
                if (!queue.hasChanges()) {
                    settings.markHashListUpdated()
                    return@withContext
                }
                processRouteQueue(queue.updatedRoutes(), queue.removedRoutes())
                settings.markHashListUpdated()
                DatabaseWriter(applicationContext).write("", queue.buildRoutes(persist = false, applicationContext))
            }
        } catch (_: Exception) {
            // Failures are ignored; completion is still reported below
        } finally {
            // Runs even after an exception, so this path always ends with SUCCESS status, whatever
            // happened above.
            notifyUpdateSuccess()
        }
    }

    private suspend fun notifyUpdateSuccess() {
        downloader.notifySuccess(applicationContext)
        setWorkStatus(UpdateStatus.SUCCESS)
    }

    private suspend fun processRouteQueue(updated: SparseIntArray, removed: SparseIntArray) {
        setWorkStatus(UpdateStatus.PROGRESSING)
        withContext(dispatcher) {
            // Each changed route key gets one fetch job. The values in the array are ignored here.
            val deferredJobs = updated.map { key, _ ->
                coroutineScope { async { RouteSource.fetchRoute(key) } }
            }
            // One failed fetch empties the whole list, so no partial set of routes is ever
            // inserted.
            val fetched: List<BusRoute> = try {
                deferredJobs.awaitAll()
            } catch (_: Exception) {
                emptyList()
            }

            // A failed fetch of updated routes leaves the list empty and the database
            // untouched, removals included.
            if (fetched.isEmpty() && updated.size() != 0) return@withContext

            val db = BusDatabaseHelper.openDatabase(applicationContext)
            // Ends the transaction only if one is open and ignores errors while doing so. It
            // always closes the database. Once setTransactionSuccessful has run, ending the
            // transaction commits; otherwise it rolls back.
            fun SQLiteDatabase.closeTransaction() {
                try { if (inTransaction()) endTransaction() } catch (_: Exception) { }
                close()
            }

            try {
                db.beginTransaction()
                val removedList = removed.map { key, _ -> key }
                // With both arrays empty nothing is written, but the transaction is still marked
                // successful.
                if (updated.size() != 0 || removed.size() != 0) {
                    BusDatabaseHelper.deleteRoutes(db, removedList)
                    BusDatabaseHelper.insertRoutes(db, fetched)
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                db.closeTransaction()
                throw e
            } catch (t: Throwable) {
                db.closeTransaction()
                notifyUpdateSuccess()
                throw t
            }
            // Reached only when no exception was thrown, so this commit keeps the deletions and
            // insertions together.
            db.closeTransaction()

            notifyUpdateSuccess()
        }
    }

    // State updates

    private suspend fun setWorkStatus(state: UpdateStatus) {
        // The field keeps the value for doWork's final output, and setProgress shows it to
        // observers while the work runs.
        status = state
        setProgress(buildProgressData(state))
    }

    // Types and companion

    enum class UpdateStatus { SUCCESS, FAILED, PROGRESSING, UPDATE_NOTIFICATION, CHECKING }

    companion object {
        /**
         * Status is stored as the enum ordinal, so reordering UpdateStatus entries changes what
         * stored values mean.
         */
        private const val DATA_PROGRESS = "key_progress"
        private const val DATA_FORCE_UPDATE = "key_force_update"

        private fun buildProgressData(status: UpdateStatus) =
            Data.Builder().putInt(DATA_PROGRESS, status.ordinal).build()

        fun forceUpdateData(enabled: Boolean) =
            Data.Builder().putBoolean(DATA_FORCE_UPDATE, enabled).build()

        fun WorkInfo.statusFromWorkInfo(): UpdateStatus? {
            // Finished work carries its status in outputData, and running work carries it in
            // progress. A missing key yields -1, so getOrNull returns null.
            val data = if (state == WorkInfo.State.SUCCEEDED) outputData else progress
            return UpdateStatus.values().getOrNull(data.getInt(DATA_PROGRESS, -1))
        }
    }
}
