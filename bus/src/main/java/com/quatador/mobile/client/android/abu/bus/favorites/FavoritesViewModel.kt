package com.quatador.mobile.client.android.abu.bus.favorites

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toGroupList
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus
import database.BusDatabaseHelper
import estimation.Estimate
import estimation.Estimation
import group.StopGroupItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BusStopInfo

/**
 * "My stops": the favourite stop groups of the bus database, each stop with the bus coming to it
 * from the API server, loaded again every [REFRESH_MILLIS] while the screen is started.
 * [colorScheme] holds the colour of a bus far off, then of one arriving.
 */
class FavoritesViewModel(private val colorScheme: IntArray) : ViewModel(), DefaultLifecycleObserver {

    /** A page: its group, its title and its stops' estimates. */
    class GroupToken(val group: StopGroupItem, private val estimations: MutableLiveData<List<Estimation>>) {
        fun group(): StopGroupItem = group
        fun title(): String = group.name()
        fun estimations(): LiveData<List<Estimation>> = estimations
    }

    /** The groups changed while the screen was away; [handled] once a screen has acted on it. */
    class Update(var handled: Boolean = false)

    private val groupItems = MutableLiveData<PreferenceResult<List<GroupToken>>>()
    private val groups = MutableLiveData<List<GroupToken>>()
    private val status = MutableLiveData(PreferenceStatus.NotLoadYet)
    private val errors = MutableLiveData<Throwable>()
    private val events = MutableLiveData<Update>()
    private var refreshJob: Job? = null

    fun groups(): LiveData<List<GroupToken>> = groups
    fun groupItems(): LiveData<PreferenceResult<List<GroupToken>>> = groupItems
    fun status(): LiveData<PreferenceStatus> = status
    fun errors(): LiveData<Throwable> = errors
    fun events(): LiveData<Update> = events

    /** Reads the groups, shows them, then loads their estimates. */
    fun load() {
        status.value = PreferenceStatus.Loading
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { readGroups() } }
            val read = result.getOrElse {
                errors.value = it
                return@launch
            }
            val tokens = read.map { group -> GroupToken(group, MutableLiveData(group.favorites.map { estimation(it, null) })) }
            groupItems.value = PreferenceResult(tokens, PreferenceStatus.Loaded)
            groups.value = tokens
            status.value = PreferenceStatus.Loaded
            refreshEstimates()
        }
    }

    private fun readGroups(): List<StopGroupItem> {
        val context = BaseApplication.instance
        val remote = BusDatabaseHelper.openDatabase(context).use {
            BusDatabaseHelper.getStopGroups(it, context.getString(R.string.default_group_name))
        }
        return remote.toGroupList(context)
    }

    private fun estimation(favorite: favorite.FavoriteStop, estimate: Estimate?): Estimation {
        val arriving = estimate != null && estimate.seconds in 0 until ARRIVING_SECONDS
        return Estimation(Estimation.Detail(favorite), estimate, colorScheme[if (arriving) 1 else 0])
    }

    /** Loads the estimates of every shown stop; a failed load leaves the stops without one. */
    fun refreshEstimates() {
        val tokens = groups.value ?: return
        val stops = tokens.flatMap { it.group.favorites }.map { BusStopInfo(it.routeKey, it.stopId, it.stopName, 0.0, 0.0, null, it.pathId) }
        if (stops.isEmpty()) return
        viewModelScope.launch {
            val estimates = withContext(Dispatchers.IO) { runCatching { Estimate.fetchStops(stops) } }.getOrNull() ?: return@launch
            val byStop = estimates.associateBy { Triple(it.routeKey, it.pathId, it.stopId) }
            for (token in tokens) {
                (token.estimations() as MutableLiveData).value = token.group.favorites.map {
                    estimation(it, byStop[Triple(it.routeKey, it.pathId, it.stopId)])
                }
            }
        }
    }

    /** Back on screen: tells when another screen changed the groups, and keeps the estimates fresh. */
    override fun onStart(owner: LifecycleOwner) {
        val shown = groups.value
        if (shown != null) viewModelScope.launch {
            val read = withContext(Dispatchers.IO) { runCatching { readGroups() } }.getOrNull() ?: return@launch
            if (signature(read) != signature(shown.map { it.group })) events.value = Update()
        }
        refreshJob = viewModelScope.launch {
            while (true) {
                delay(REFRESH_MILLIS)
                refreshEstimates()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        refreshJob?.cancel()
    }

    private fun signature(groups: List<StopGroupItem>) =
        groups.map { group -> Triple(group.id(), group.name(), group.favorites.map { Triple(it.routeKey, it.pathId, it.stopId) }) }

    class Factory(private val colorScheme: IntArray) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(colorScheme) as T
    }

    companion object {
        const val REFRESH_MILLIS = 30_000L
        private const val ARRIVING_SECONDS = 180
    }
}
