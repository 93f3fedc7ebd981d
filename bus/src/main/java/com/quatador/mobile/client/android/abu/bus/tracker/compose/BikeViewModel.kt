/*
 * Holds the tracker list, the open dialog and the last request's error as LiveData for the tracker
 * screen. Every server call goes through request, which replaces the list on success and records
 * or clears the error, so loads, the periodic refresh, saves and deletes all leave the same state.
 * The screen calls load once, resume and pause with its lifecycle, and the dialog methods as the
 * user acts. toggleEdit and deleteAll refuse while there is nothing to act on.
 */
package com.quatador.mobile.client.android.abu.bus.tracker.compose

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import services.AppServices
import tracker.TrackerList
import tracker.TrackerModel
import tracker.TrackerRequest

/**
 * The tracked buses from the app's API server, the dialog the screen shows, and the error of the
 * last request. While resumed the list is fetched again every [refreshSeconds], so each bus shows
 * where it is now.
 */
class BikeViewModel(private val refreshSeconds: Long) : ViewModel() {

    /** The dialog shown over the list. */
    sealed class UiState {
        object None : UiState()

        /** What can be done with one bus (see TrackerFunction). */
        data class Functions(val model: TrackerModel) : UiState()

        /** The editor: a new bus when [model] is null, else the name of that one. */
        data class Edit(val model: TrackerModel?) : UiState()

        object DeleteAll : UiState()

        /** How tracking works, with a retry and the move of the trackers kept elsewhere. */
        object Tutorial : UiState()
    }

    private val uiState = MutableLiveData<UiState>(UiState.None)
    private val trackers = MutableLiveData<List<TrackerModel>>()
    private val errorState = MutableLiveData<Throwable?>()
    /**
     * The running refresh loop, at most one; null while paused.
     */
    private var refresh: Job? = null
    /**
     * Looked up on each use rather than kept.
     */
    private val api get() = AppServices.getInstance().getApi()

    fun uiState(): LiveData<UiState> = uiState

    fun trackers(): LiveData<List<TrackerModel>> = trackers

    fun errorState(): LiveData<Throwable?> = errorState

    fun load() {
        viewModelScope.launch { request { api.trackers() } }
    }

    /** Opens the editor for a new bus, or closes the one open; fails while the list failed to load. */
    fun toggleEdit(): Result<Unit> {
        // A non-null error means the last request failed, even if an earlier list is still held.
        if (errorState.value != null) {
            return Result.failure(IllegalStateException("trackers not loaded"))
        }
        // An open editor of either kind closes; any other state opens the editor for a new bus.
        uiState.value = if (uiState.value is UiState.Edit) UiState.None else UiState.Edit(null)
        return Result.success(Unit)
    }

    /** Asks to delete every bus; fails when there is none. */
    fun deleteAll(): Result<Unit> {
        // Null before the first load finishes, empty when the server has none; both refuse.
        if (trackers.value.isNullOrEmpty()) {
            return Result.failure(IllegalStateException("no trackers"))
        }
        uiState.value = UiState.DeleteAll
        return Result.success(Unit)
    }

    fun edit(model: TrackerModel) {
        uiState.value = UiState.Edit(model)
    }

    fun onItemClick(model: TrackerModel) {
        uiState.value = UiState.Functions(model)
    }

    fun showTutorial() {
        uiState.value = UiState.Tutorial
    }

    fun onActionDone() {
        uiState.value = UiState.None
    }

    fun dismissDialog() = onActionDone()

    /**
     * Closes any dialog, so the error shows by itself.
     */
    fun onError(error: Throwable) {
        uiState.value = UiState.None
        errorState.value = error
    }

    /** Deletes the bus at [direction], the place in the list, when it still is [id] named [alias]. */
    suspend fun deleteTracker(id: String, alias: String, direction: Int): Result<Unit> {
        val model = trackers.value?.getOrNull(direction)
        // Guards against a list refreshed since the dialog opened: if that place now holds another
        // bus or a renamed one, nothing is deleted.
        if (model == null || model.busId() != id || model.alias() != alias) {
            return Result.failure(IllegalStateException("tracker $id moved"))
        }
        return request { api.deleteTracker(id) }
    }

    suspend fun saveTracker(busId: String, alias: String): Result<Unit> {
        // Checked before trimming, so an id of only spaces is refused; both fields are trimmed
        // before sending.
        if (busId.isBlank()) {
            return Result.failure(IllegalArgumentException("no bus id"))
        }
        return request { api.saveTracker(TrackerRequest(busId.trim(), alias.trim())) }
    }

    suspend fun deleteAllTrackers(): Result<Unit> = request { api.deleteTrackers() }

    fun pause() {
        refresh?.cancel()
        refresh = null
    }

    fun resume() {
        // Cancels a loop left running, so repeated resumes never stack loops.
        refresh?.cancel()
        refresh = viewModelScope.launch {
            while (isActive) {
                // Waits first, since load or the previous pass just fetched; e.g. refreshSeconds
                // 15 waits 15000 ms between fetches.
                delay(refreshSeconds * 1000)
                request { api.trackers() }
            }
        }
    }

    /** Runs a call that answers the new list, and keeps that list or the call's error. */
    private suspend fun request(call: suspend () -> TrackerList): Result<Unit> =
        runCatching { call() }
            .map { list ->
                trackers.value = list.trackers.orEmpty().mapIndexed { index, model -> model.at(index) }
                // Success clears an earlier error; the list above is stored first, a missing list
                // taken as empty and each model passed through at with its index.
                errorState.value = null
            }
            .onFailure {
                // Rethrown so that cancellation by pause or by the scope ends the coroutine
                // instead of showing as an error.
                if (it is CancellationException) throw it
                errorState.value = it
            }

    class Factory(private val refreshSeconds: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BikeViewModel(refreshSeconds) as T
    }
}
