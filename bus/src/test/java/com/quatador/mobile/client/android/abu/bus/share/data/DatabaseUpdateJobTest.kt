/*
 * Runs the app's start end to end. The start-up initializer queues the unique database-update
 * work, WorkManager's test executor runs it against a local transit server, and the test reads the
 * written routes, stops and cities back from the database and the saved version and region from
 * settings. The server starts before each test, and its address goes into a system property that
 * the update uses as its base. Both the server and the property are undone afterwards so that no
 * other test sees them.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.Companion.statusFromWorkInfo
import database.BusDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.ThemeColors
import startup.StartupInitializer
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class DatabaseUpdateJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        System.setProperty("bus.update.base", server.start() + "/update.bus.example")
    }

    @After
    fun stopServer() {
        System.clearProperty("bus.update.base")
        server.stop()
    }

    @Test
    fun theAppsStartDownloadsTheBusDataIntoTheDatabase() {
        // WorkManager outlives each test's application here: the start's queueing runs again on a
        // fresh one, as on a device's first start.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        StartupInitializer.initialize(app)
        val info = awaitUpdate()
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // SUCCEEDED only says the work ended without failing. statusFromWorkInfo reads which
        // outcome the worker put in its output data.
        assertEquals(DatabaseUpdateWorker.UpdateStatus.SUCCESS, info.statusFromWorkInfo())

        BusDatabaseHelper.openDatabase(app).use { db ->
            val route = BusDatabaseHelper.findRoutes(db, "name", "307").single()
            assertEquals("板橋－撫遠街", route.description)
            // the route's own id, which its timetable page is named by
            assertEquals(10307, route.id)
            assertEquals(mapOf(0 to "往撫遠街", 1 to "往板橋"), route.pathNames)
            assertEquals("臺北車站", BusDatabaseHelper.getStopInfo(db, route.routeKey, 100103)?.stopName)
            assertEquals(mapOf("TPE" to 5, "NWT" to 2), BusDatabaseHelper.getCities(db))
        }
        val settings = ThemeColors(app)
        assertEquals(1, settings.localVersion())
        assertEquals(ThemeColors.Region.Taiwan, settings.savedRegion())
    }

    /** The update that the app's start queued, run by WorkManager, until it ends. */
    private fun awaitUpdate(): WorkInfo {
        val work = WorkManager.getInstance(app)
        // Polls 200 times at 50 ms, about ten seconds, because the work runs on WorkManager's own
        // thread. Unique work gives one WorkInfo, so single() fails loudly if the start queued
        // none or several.
        repeat(200) {
            val info = work.getWorkInfosForUniqueWork(StartupInitializer.DATABASE_UPDATE_WORK).get().single()
            if (info.state.isFinished) return info
            Thread.sleep(50)
        }
        throw AssertionError("the data update did not end")
    }
}
