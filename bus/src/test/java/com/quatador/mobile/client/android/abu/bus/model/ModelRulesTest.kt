/*
 * Checks the model layer's translation rules without any screen: server error bodies into
 * `ErrorCode` entries, search responses into `POIData`, remote route and stop groups into
 * `BusRoute` and favourites through rows of the bus database, and a few loyalty and region flags.
 * Gson does the parsing, so what is tested is how the model types map codes and strings and what
 * they drop. The route test writes rows first and maps afterwards, so the lookups see those rows.
 * A shared `SparseArrayCompat` collects the routes built while favourites are made.
 */
package com.quatador.mobile.client.android.abu.bus.model

import androidx.test.core.app.ApplicationProvider
import androidx.collection.SparseArrayCompat
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionResult
import com.quatador.mobile.client.android.abu.bus.model.loyalty.isWaterSuccess
import com.quatador.mobile.client.android.abu.bus.model.preference.Error
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toFavorites
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toRouteGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import database.BusDatabaseHelper
import model.BusRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test
    fun serverErrorCodesParseToTheirEntries() {
        val gson = Gson()
        // The code arrives as a string and maps to the entry that carries it.
        val known = gson.fromJson("""{"error":{"code":"40401","message":"no group"}}""", Error::class.java)
        assertEquals(ErrorCode.RouteGroupNotFound, known.error?.code)
        assertEquals("no group", known.error?.message)
        // a code that no entry carries reads as null, not as another entry
        assertNull(gson.fromJson("""{"error":{"code":"40999"}}""", Error::class.java).error?.code)
        // Built locally rather than parsed: the message is the given name plus a fixed suffix, and
        // the error is Unspecified.
        val unsupported = PreferenceException.notImplementException("sync")
        assertEquals("sync not support", unsupported.message)
        assertEquals(ErrorCode.Unspecified, unsupported.error)
    }

    @Test
    fun gossipResultsMapToPoisAndDropBadEntries() {
        // Each entry's d field is a type prefix before a colon followed by query-style pairs; p
        // gives a POI and st an address, and ll holds latitude then longitude.
        val json = """{"q":"park","r":[
            {"k":"City Park","d":"p:p=1&ll=25.1,121.5&addr=1 Park Rd"},
            {"k":"Main St","d":"st:ll=24.0,120.6"},
            {"k":"Bad ll","d":"p:ll=25.1"},
            {"k":"Unknown","d":"x:ll=25.1,121.5"},
            {"k":"Two colons","d":"p:ll=25.1,121.5:x"}]}"""
        // Three entries are dropped: one whose ll has a single number, one with an unknown prefix,
        // and one with a second colon.
        val result = Gson().fromJson(json, GossipAPIData::class.java).toPOIResult()
        assertEquals("park", result.query)
        // `POIData` takes longitude before latitude, so ll 25.1,121.5 becomes 121.5, 25.1; a
        // missing addr gives an empty address.
        assertEquals(
            listOf(
                POIData("City Park", 121.5, 25.1, "1 Park Rd", POIData.Type.TYPE_POI),
                POIData("Main St", 120.6, 24.0, "", POIData.Type.TYPE_ADDRESS)
            ),
            result.result
        )
        // The id joins a fixed prefix with latitude then longitude.
        assertEquals("prefix_poi_data_25.1_121.5", result.result[0].id())
        // An id built by `id()` passes `GossipPlace`'s prefix check.
        assertTrue(GossipPlace.isYahooPOI(result.result[0].id()))
    }

    @Test
    fun remoteRouteGroupsMapThroughTheBusData() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Rows for route key 300 and its path 0 are written before mapping; `use` closes this
        // handle once they are in.
        BusDatabaseHelper.openDatabase(context).use { db ->
            db.execSQL("INSERT INTO route VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(300, 7, "300", "Station - Park", "TXG"))
            db.execSQL("INSERT INTO path VALUES (?, ?, ?)", arrayOf<Any>(300, 0, "To Park"))
        }
        // The third value of each route is the server id and the fourth the route key, as the
        // expected routes below show: key 300 has a row, 999 does not, and 301 comes without an
        // id.
        val remote = RemoteRouteGroup(listOf(
            RemoteRouteGroup.RouteGroups(id = 1, name = "Work", routes = listOf(
                RemoteRouteGroup.RouteGroups.Route("a", 1, 11, 300),
                RemoteRouteGroup.RouteGroups.Route("b", 1, 12, 999),
                RemoteRouteGroup.RouteGroups.Route("c", 1, null, 301)
            )),
            RemoteRouteGroup.RouteGroups(id = 2, name = "Empty", routes = null)
        ))
        // Mapping takes a context because it looks routes up in the bus database by key.
        val groups = remote.toRouteGroups(context)
        assertEquals(listOf("Work", "Empty"), groups.map { it.name })
        // a route in the data keeps its names and takes the server id; an unknown key gets a
        // route built from the key; one without an id is dropped
        assertEquals(listOf(BusRoute(11, 300, "300", "Station - Park", mapOf(0 to "To Park")), BusRoute(12, 999, "999")), groups[0].routes)
        // A group with null routes maps to an empty list, not to null.
        assertEquals(emptyList<BusRoute>(), groups[1].routes)
        // `toRouteGroup` gives the groups only when the status is Loaded; while Loading it gives
        // null.
        assertEquals(groups, PreferenceResult(groups, PreferenceStatus.Loaded).toRouteGroup())
        assertNull(PreferenceResult(groups, PreferenceStatus.Loading).toRouteGroup())

        // Home refers to route 300, stop 5, which matches the row inserted below; Office's route
        // 999 has no row, and the last stop has a null id.
        val stops = listOf(
            RemoteStopGroup.StopGroups.Stop("Home", 300, 5, 0, 21),
            RemoteStopGroup.StopGroups.Stop("Office", 999, 6, 1, 22),
            RemoteStopGroup.StopGroups.Stop("No id", 300, 7, 0, null)
        )
        BusDatabaseHelper.openDatabase(context).use { db ->
            db.execSQL("INSERT INTO stop (route_key, stop_id, name, latitude, longitude) VALUES (?, ?, ?, ?, ?)", arrayOf<Any>(300, 5, "City Hall", 24.1, 120.6))
            val cache = SparseArrayCompat<BusRoute>()
            // Routes built while mapping are stored in `cache` by key, so the caller sees them
            // afterwards.
            val favorites = stops.toFavorites(db, cache)
            // A stop found in the table takes the table's name, so City Hall replaces Home. A stop
            // not found keeps its own name, and the one with a null id is dropped.
            assertEquals(listOf("City Hall", "Office"), favorites.map { it.stopName })
            // The path name comes from the route's path row; the unknown route has none, so its
            // path name is empty.
            assertEquals(listOf("To Park", ""), favorites.map { it.pathName })
            // The route built from key 999 is left in the shared cache and equals what
            // `fromRouteKey` gives.
            assertEquals(BusRoute.fromRouteKey(999), cache[999])
        }
    }

    @Test
    fun loyaltyAndRegionRules() {
        // A result of 2 counts as a successful watering; 0 and a null value do not.
        assertTrue(DoActionResult(2).isWaterSuccess)
        assertEquals(false, DoActionResult(0).isWaterSuccess)
        assertEquals(false, DoActionResult(null).isWaterSuccess)
        // the app is no debuggable build, so no context id is sent
        assertNull(DoActionPayload("meta").contextId)
        // Region data with a country code, a blocked flag and a link, with the first two fields
        // left null.
        val region = Region(Region.Data(Region.Data.RegionBlockCheck(null, null, "JP", true, "https://block.example")))
        assertEquals(true, region.getBlockInfo())
        assertEquals("https://block.example", region.blockInfoUrl())
        // Without data there is no block answer at all: null rather than false.
        assertNull(Region(null).getBlockInfo())
    }
}
