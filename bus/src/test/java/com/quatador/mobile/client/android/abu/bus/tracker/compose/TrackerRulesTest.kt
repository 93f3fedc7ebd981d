package com.quatador.mobile.client.android.abu.bus.tracker.compose

import com.quatador.mobile.client.android.abu.bus.tracker.compose.BikeViewModel.UiState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transit.server.BusAppServer
import transit.server.BusData
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {

    private val server: TransitServer = BusAppServer.create()

    @Before
    fun startServer() {
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    @After
    fun stopServer() {
        System.clearProperty("bus.api.base")
        server.stop()
    }

    /** The plate of route 307's bus that left its first stop last, on the way for minutes yet. */
    private fun runningBus(): String {
        val route = BusData.load().route(1001)
        return BusData.buses(route, route.paths[0], System.currentTimeMillis() / 1000).last().plate()
    }

    @Test
    fun dialogsOpenOnlyWhenTheyCanAct() {
        val viewModel = BikeViewModel(10L)
        assertTrue(viewModel.deleteAll().isFailure)
        assertTrue(viewModel.toggleEdit().isSuccess)
        assertEquals(UiState.Edit(null), viewModel.uiState().value)
        viewModel.toggleEdit()
        assertEquals(UiState.None, viewModel.uiState().value)
        viewModel.onError(IllegalStateException("offline"))
        assertTrue(viewModel.toggleEdit().isFailure)
    }

    @Test
    fun trackersAreSavedWithWhereTheBusIsAndDeletedOnlyAtTheirPlace() = runBlocking {
        val viewModel = BikeViewModel(10L)
        assertTrue(viewModel.saveTracker(" ", "Nothing").isFailure)
        val plate = runningBus()
        assertTrue(viewModel.saveTracker(plate, "Mine").isSuccess)
        assertTrue(viewModel.saveTracker("0000-0000", "Gone").isSuccess)
        val (running, gone) = viewModel.trackers().value!!
        assertEquals(plate, running.busId())
        assertEquals(1001, running.routeId())
        assertEquals("307", running.routeName)
        assertEquals(-1, gone.routeId())
        assertEquals(1, gone.position())

        assertTrue(viewModel.deleteTracker("0000-0000", "Gone", 0).isFailure)
        assertTrue(viewModel.deleteTracker("0000-0000", "Gone", 1).isSuccess)
        assertEquals(listOf(plate), viewModel.trackers().value!!.map { it.busId() })
        assertTrue(viewModel.deleteAll().isSuccess)
        assertEquals(UiState.DeleteAll, viewModel.uiState().value)
    }
}
