/*
 * Polls the arrival of one stop and exposes it as StateFlows for the screen, beside a two-value
 * screen state that onBackClick and hideOptions switch. The init loop runs in viewModelScope, so
 * it ends when the model is cleared. Each fetch runs arrival on the IO dispatcher, which joins the
 * stop's estimate with the route name from the bus database. With a null stop nothing is fetched
 * and route stays null.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import arrival.StopArrival
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import database.BusDatabaseHelper
import estimation.Estimate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import model.BusStopInfo

/**
 * The arrival timer of [stop]: its next bus, fetched again once [refreshMs] have passed, checked
 * every [checkMs]; and whether the speech options are open.
 */
class StopTimeViewModel(private val refreshMs: Long, private val checkMs: Long, private val stop: BusStopInfo?) : ViewModel() {
    enum class UiState { Timer, SpeakerOption }

    /** The arrival shown; [route] null until the first estimate comes. */
    data class RouteState(val route: StopArrival?)

    private val state = MutableStateFlow(UiState.Timer)
    private val routeState = MutableStateFlow<RouteState?>(null)
    val uiState: StateFlow<UiState> = state
    val route: StateFlow<RouteState?> = routeState

    init {
        if (stop != null) {
            viewModelScope.launch {
                // Starting at 0 makes the first pass fetch at once; e.g. refreshMs 30000 and
                // checkMs 1000 fetch now, then again on the first one-second check that comes at
                // least 30 s after the previous fetch began.
                var last = 0L
                while (isActive) {
                    if (System.currentTimeMillis() - last >= refreshMs) {
                        // Taken before the fetch, so the fetch's own time counts toward the next
                        // interval.
                        last = System.currentTimeMillis()
                        withContext(Dispatchers.IO) { runCatching { arrival(stop) } }
                            .onSuccess { routeState.value = RouteState(it) }
                            .onFailure { AppLogger.log("arrival timer: $it") }
                    }
                    delay(checkMs)
                }
            }
        }
    }

    /** The top bar's action: the speech options. */
    fun onBackClick() {
        state.value = UiState.SpeakerOption
    }

    fun hideOptions() {
        state.value = UiState.Timer
    }

    private fun arrival(stop: BusStopInfo): StopArrival {
        // Without a path id the first estimate is used; with one, only an estimate of that path,
        // else null.
        val estimate = Estimate.fetchStops(listOf(stop)).firstOrNull { stop.pathId == null || it.pathId == stop.pathId }
        // use closes the database after the single lookup; a route that isn't found gives null,
        // and the route key's text is shown instead.
        val name = BusDatabaseHelper.openDatabase(BaseApplication.instance).use { BusDatabaseHelper.getRoute(it, stop.routeKey) }?.routeName
        return StopArrival(name ?: stop.routeKey.toString(), stop.stopName, estimate)
    }

    class Factory(private val refreshMs: Long, private val checkMs: Long, private val stop: BusStopInfo?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = StopTimeViewModel(refreshMs, checkMs, stop) as T
    }
}
