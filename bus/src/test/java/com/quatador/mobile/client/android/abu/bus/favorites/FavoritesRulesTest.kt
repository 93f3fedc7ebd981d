/*
 * Checks the favourites rules under Robolectric. It covers stop groups stored through
 * BusDatabaseHelper, the guard on saving a route order, the estimate text for a given number of
 * seconds, and how location requests resolve as the permission, the providers and the last-known
 * fix change. Each test works on the application's real database or system services, so each state
 * is set up just before the call that checks it.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toGroupList
import database.BusDatabaseHelper
import estimation.Estimate
import estimation.estimateText
import kotlinx.coroutines.runBlocking
import model.BusStopInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import permission.LocationPermissions
import viewmodel.FavoriteRouteSortViewModel
import viewmodel.readRouteId
import viewmodel.writeRouteId

@RunWith(RobolectricTestRunner::class)
class FavoritesRulesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Stops on route 1001 with no position. The path defaults to 1, so the same stop id on path 2
     * is a separate stop.
     */
    private fun stop(id: Int, path: Int = 1) = BusStopInfo(1001, id, "stop $id", 0.0, 0.0, null, path)

    @Test
    fun stopGroups() {
        BusDatabaseHelper.openDatabase(app).use { db ->
            // none stored: the default group, empty and locked as the default
            val none = BusDatabaseHelper.getStopGroups(db, "Mine").toGroupList(app)
            assertEquals(listOf("Mine"), none.map { it.name() })
            assertTrue(none.single().isDefault())

            val home = BusDatabaseHelper.findOrAddStopGroup(db, "Mine")
            // Asking for an existing name returns its id instead of adding a second group.
            assertEquals(home, BusDatabaseHelper.findOrAddStopGroup(db, "Mine"))
            val work = BusDatabaseHelper.findOrAddStopGroup(db, "Work")
            BusDatabaseHelper.setFavoriteStop(db, home, stop(2), true)
            BusDatabaseHelper.setFavoriteStop(db, home, stop(2, path = 2), true)
            BusDatabaseHelper.setFavoriteStop(db, work, stop(3), true)
            // the same stop on another path is another favourite; a stored group is not the default
            val groups = BusDatabaseHelper.getStopGroups(db, "Mine").toGroupList(app)
            // Pairs are path id to stop id: home holds stop 2 on paths 1 and 2, and work holds
            // stop 3 on path 1.
            assertEquals(listOf(listOf(1 to 2, 2 to 2), listOf(1 to 3)), groups.map { g -> g.favorites.map { it.pathId to it.stopId } })
            assertFalse(groups.any { it.isDefault() })

            // Unsetting stop 2 on path 1 leaves only its path 2 entry, as checked below.
            BusDatabaseHelper.setFavoriteStop(db, home, stop(2), false)
            BusDatabaseHelper.renameStopGroup(db, home, "Home")
            BusDatabaseHelper.deleteStopGroup(db, work)
            val left = BusDatabaseHelper.getStopGroups(db, "Mine").stopGroups
            assertEquals(listOf("Home"), left.map { it.name })
            assertEquals(listOf(2), left.single().stops!!.map { it.pathId })
            // a deleted group's stops go with it
            assertEquals(0, db.rawQuery("SELECT 1 FROM favorite_stop WHERE group_id = ?", arrayOf(work.toString())).use { it.count })
        }
    }

    @Test
    fun routeSortSavesOnlyTheGroupItShows() {
        val args = Bundle()
        // With no route id stored, the result is -1. Both a value written as an Int and the string
        // "0" put under route_id read back as 0.
        assertEquals(-1, args.readRouteId())
        args.writeRouteId(0)
        assertEquals(0, args.readRouteId())
        args.putString("route_id", "0")
        assertEquals(0, args.readRouteId())

        // Two favourite routes, 1 and then 2, with a short pause between the saves. The final
        // check expects them in that order.
        BusDatabaseHelper.openDatabase(app).use { db -> listOf(1, 2).forEach { BusDatabaseHelper.setFavoriteRoute(db, it, true); Thread.sleep(2) } }
        // another group id shows nothing
        assertEquals(null, FavoriteRouteSortViewModel(7).routeGroup.value)
        val model = FavoriteRouteSortViewModel(BusDatabaseHelper.FAVORITE_GROUP_ID)
        var result: Result<*>? = null
        // an order of another length (the group changed) is refused and nothing moves
        model.saveOrder(intArrayOf(1), BusDatabaseHelper.FAVORITE_GROUP_ID) { result = it }
        assertTrue(result!!.isFailure)
        // A group id that is not the model's own is refused too, even with an order of the right
        // length.
        model.saveOrder(intArrayOf(1, 0), 5) { result = it }
        assertTrue(result!!.isFailure)
        // Both refusals leave the stored order as 1, 2.
        assertEquals(listOf(1, 2), BusDatabaseHelper.openDatabase(app).use { BusDatabaseHelper.getFavoriteRoutes(it).map { r -> r.routeKey } })
    }

    @Test
    fun estimateTexts() {
        // Builds an estimate with the given number of seconds and a fallback time text.
        fun text(seconds: Int) = estimateText(app, Estimate(1, 1, 1, seconds, "6:40", emptyList()))
        assertEquals("No bus", estimateText(app, null))
        // A negative time shows the fallback text, and under 60 s shows Arriving. Anything else
        // shows whole minutes rounded down, so 359 s, which is 5.98 min, shows 5 min.
        assertEquals("6:40", text(-1))
        assertEquals("Arriving", text(59))
        assertEquals("1 min", text(60))
        assertEquals("5 min", text(359))
    }

    @Test
    fun locationResults() = runBlocking {
        // Without a location permission the request is Denied.
        assertEquals(LocationPermissions.LocationResult.Denied, LocationPermissions.requestLocation(false, "test", app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        // With the permission granted but every provider off, the result is Disabled.
        manager.allProviders.forEach { shadowOf(manager).setProviderEnabled(it, false) }
        assertEquals(LocationPermissions.LocationResult.Disabled, LocationPermissions.requestLocation(false, "test", app))
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // With the network provider on but no known fix, the result is Unavailable. Once a
        // last-known fix is set, that fix is returned.
        assertEquals(LocationPermissions.LocationResult.Unavailable, LocationPermissions.requestLocation(false, "test", app))
        val here = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 25.04; longitude = 121.51 }
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here)
        assertEquals(25.04, LocationPermissions.requestLocation(false, "test", app).location!!.latitude, 0.0)
        // longitude first, then latitude; 0,0 is no position
        assertTrue(LocationPermissions.isValidLocation(121.51, 25.04))
        assertFalse(LocationPermissions.isValidLocation(25.04, 121.51))
        assertFalse(LocationPermissions.isValidLocation(0.0, 0.0))
    }
}
