/*
 * Checks the update's rules piece by piece. First it parses routes, hash lists and whole databases
 * from JSON. Then it makes single runs of the update worker, built with
 * TestListenableWorkerBuilder and called directly, against a local transit server whose address is
 * passed in a system property. Between runs the tests seed the database, the hash list and
 * settings to steer which branch the next run takes, and they read the result back through the
 * same statusFromWorkInfo used elsewhere.
 */
package com.quatador.mobile.client.android.abu.bus.share.data

import android.app.Application
import android.util.SparseIntArray
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.Companion.statusFromWorkInfo
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateStatus
import database.BusDatabaseHelper
import database.DatabaseWriter
import download.DatabaseDownloader
import kotlinx.coroutines.runBlocking
import model.BusRoute
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import route.RouteSource
import settings.ThemeColors
import transit.server.BusAppServer
import transit.server.TransitServer
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DatabaseUpdateRulesTest {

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
    fun parsingReadsRoutesAndHashesAndRefusesADatabaseOfAnotherVersion() {
        val route = RouteSource.parseRoute(JSONObject(
            """{"key": 7, "id": 3, "name": "1610", "paths": [{"id": 1, "name": "往臺北", "stops": [
               {"id": 70, "name": "臺北轉運站", "lat": 25.05, "lon": 121.51, "transfer": "MRT-BL,TRA"},
               {"id": 71, "name": "朝馬", "lat": 24.16, "lon": 120.64}]}]}"""))
        // The expected route reuses the parsed stops, so this line checks only the route's own
        // fields. The next two lines check the stops, where a stop with no transfer field gets
        // null.
        assertEquals(BusRoute(3, 7, "1610", "", mapOf(1 to "往臺北"), null, route.stops), route)
        assertEquals(listOf("MRT-BL,TRA", null), route.stops.map { it.transferInfo })
        assertEquals(listOf(25.05, 24.16), route.stops.map { it.latitude })

        val hashes = RouteSource.parseHashList("""{"1001": -5, "2001": 7}""")
        // Hashes may be negative, and each key keeps its own hash.
        assertEquals(listOf(1001 to -5, 2001 to 7), hashes.map { key, hash -> key to hash })

        val database = JSONObject("""{"version": 2, "routes": [{"key": 7, "id": 3, "name": "1610", "city": "TXG", "hash": 9, "paths": []}]}""")
        // The second argument is the version the caller expects. A database whose version field
        // differs is refused with an IOException, as the call with 3 below shows.
        val (routes, routeHashes) = DatabaseDownloader.parseDatabase(database, 2)
        assertEquals("TXG", routes.single().city)
        assertEquals(9, routeHashes[7])
        assertThrows(IOException::class.java) { DatabaseDownloader.parseDatabase(database, 3) }
    }

    @Test
    fun aNewerVersionOnMobileDataWaitsForTheUserUnlessTheUpdateIsForced() {
        // Saving local version 0 with a region makes the server's data newer than the local copy,
        // so the run takes the update path instead of a first download.
        ThemeColors(app).saveDatabase(0, ThemeColors.Region.Taiwan)

        // Without the force flag, the run only reports UPDATE_NOTIFICATION and leaves no cities
        // and version 0. forceUpdateData(true) makes the same run download and save version 1.
        assertEquals(UpdateStatus.UPDATE_NOTIFICATION, runUpdate(Data.EMPTY))
        assertEquals(emptyMap<String, Int>(), cities())
        assertEquals(0, ThemeColors(app).localVersion())

        assertEquals(UpdateStatus.SUCCESS, runUpdate(DatabaseUpdateWorker.forceUpdateData(true)))
        assertEquals(mapOf("TPE" to 5, "NWT" to 2), cities())
        assertEquals(1, ThemeColors(app).localVersion())
    }

    @Test
    fun theRouteHashListRefetchesChangedRoutesAndRemovesTheOnesTheServerDropped() {
        // A first full run fills the database. The test then adds a stale copy of key 1001 and an
        // extra key 9999, and saves a local hash list where both differ from the server's, so the
        // next run sees 1001 as changed and 9999 as dropped.
        assertEquals(UpdateStatus.SUCCESS, runUpdate(Data.EMPTY))
        val serverHashes = BusDatabaseHelper.openDatabase(app).use { db ->
            BusDatabaseHelper.insertRoutes(db, listOf(BusRoute(0, 1001, "old 307"), BusRoute(0, 9999, "gone")))
            BusDatabaseHelper.getRouteHashes(db)
        }
        // Cloned so that serverHashes stays the expected set for the final comparison.
        val local = serverHashes.clone().apply { put(1001, 1); put(9999, 2) }
        DatabaseWriter(app).write("", local)
        // Zeroing the saved hash-list time makes the list due, so the next run fetches it instead
        // of skipping it.
        app.getSharedPreferences("bus_data_settings", 0).edit().putLong("hash_list_time", 0).commit()

        assertEquals(UpdateStatus.SUCCESS, runUpdate(Data.EMPTY))
        BusDatabaseHelper.openDatabase(app).use { db ->
            assertEquals("307", BusDatabaseHelper.getRoute(db, 1001)?.routeName)
            assertEquals(mapOf(0 to "往撫遠街", 1 to "往板橋"), BusDatabaseHelper.getRoute(db, 1001)?.pathNames)
            assertNull(BusDatabaseHelper.getRoute(db, 9999))
            assertEquals(serverHashes.map { k, v -> k to v }, BusDatabaseHelper.getRouteHashes(db).map { k, v -> k to v })
        }
        assertEquals(false, ThemeColors(app).needsHashList())
    }

    @Test
    fun aHashListThatOnlyDropsARouteRemovesIt() {
        assertEquals(UpdateStatus.SUCCESS, runUpdate(Data.EMPTY))
        // the database still has a route that the server's hash list no longer names
        val serverHashes = BusDatabaseHelper.openDatabase(app).use { db ->
            BusDatabaseHelper.insertRoutes(db, listOf(BusRoute(0, 9999, "gone")))
            BusDatabaseHelper.getRouteHashes(db)
        }
        // Only 9999 differs here, so nothing needs refetching, yet the run must still delete the
        // route that the list no longer names.
        DatabaseWriter(app).write("", serverHashes.clone().apply { put(9999, 2) })
        app.getSharedPreferences("bus_data_settings", 0).edit().putLong("hash_list_time", 0).commit()

        assertEquals(UpdateStatus.SUCCESS, runUpdate(Data.EMPTY))
        BusDatabaseHelper.openDatabase(app).use { db ->
            assertNull(BusDatabaseHelper.getRoute(db, 9999))
            assertEquals("307", BusDatabaseHelper.getRoute(db, 1001)?.routeName)
        }
    }

    @Test
    fun anUnreachableServerFailsTheRunAndLeavesTheDataAsItWas() {
        // With the server stopped, the download fails and the IOException escapes doWork. Neither
        // the region nor the last-check time is saved, so a failed run leaves settings as if it
        // never ran.
        server.stop()
        assertThrows(IOException::class.java) { runUpdate(Data.EMPTY) }
        assertEquals(null, ThemeColors(app).savedRegion())
        assertEquals(0L, ThemeColors(app).lastCheckTime())
    }

    /**
     * Runs one worker on the calling thread. statusFromWorkInfo is an extension on WorkInfo, so
     * the output data is wrapped in one with a random id before it is read.
     */
    private fun runUpdate(input: Data): UpdateStatus? {
        val result = runBlocking {
            TestListenableWorkerBuilder<DatabaseUpdateWorker>(app).setInputData(input).build().doWork()
        }
        return WorkInfo(UUID.randomUUID(), WorkInfo.State.SUCCEEDED, emptySet(), result.outputData).statusFromWorkInfo()
    }

    /**
     * Opens and closes the database on each call, so each check sees what the last run committed.
     */
    private fun cities(): Map<String, Int> = BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.getCities(it) }
}
