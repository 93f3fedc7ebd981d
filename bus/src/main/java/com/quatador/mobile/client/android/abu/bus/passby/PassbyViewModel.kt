/*
 * Holds the pass-by screen's list. load fetches through PassbyRepository on the IO dispatcher and
 * keeps the raw result in loaded. publish builds the shown UiState from that list and the sort
 * flag. The view model observes the screen's lifecycle so it can reload on resume, reusing the
 * place from the last load call.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The buses passing a place: its stops with their routes and next buses, in the server's order or,
 * sorted, soonest bus first (unknown last); loaded again each time the screen resumes. [color] tints
 * the route names.
 */
class PassbyViewModel(private val repository: PassbyRepository, private val color: Int) : ViewModel(), DefaultLifecycleObserver {
    data class UiState(
        val items: List<PassbyRepository.PassbyStop> = emptyList(),
        val loading: Boolean = true,
        val error: Throwable? = null,
        val color: Int = 0,
    )

    /**
     * Starts as loading with no items, so the screen shows the bar before the first load.
     */
    private val state = MutableLiveData(UiState(color = color))
    private val sortable = MutableLiveData(false)
    val uiState: LiveData<UiState> = state
    /** Whether sorting can change anything: more than one stop. */
    val sortEnabled: LiveData<Boolean> = sortable

    private var sorted = false
    /**
     * The unsorted result of the last successful load. Toggling the sort reorders this list
     * without fetching again.
     */
    private var loaded: List<PassbyRepository.PassbyStop> = emptyList()
    private var place: Triple<Double, Double, String>? = null

    fun load(lon: Double, lat: Double, name: String) {
        place = Triple(lon, lat, name)
        // The current items are kept while loading, so a reload shows the old list under the bar.
        state.value = state.value?.copy(loading = true)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { repository.load(lon, lat, name) } }
            result.onSuccess {
                loaded = it
                sortable.value = it.size > 1
                // publish(null) clears any earlier error. A failure republishes the previous list
                // together with the error.
                publish(null)
            }.onFailure { publish(it) }
        }
    }

    fun toggleSort() {
        sorted = !sorted
        // Republishes with the current error, so toggling the sort does not hide a failure.
        publish(state.value?.error)
    }

    /**
     * Skips while a load is running, and does nothing before any load because place is still null.
     */
    override fun onResume(owner: LifecycleOwner) {
        // The first resume follows onCreate's load.
        if (state.value?.loading == false) place?.let { (lon, lat, name) -> load(lon, lat, name) }
    }

    private fun publish(error: Throwable?) {
        // Sorts by estimate seconds; null or negative seconds map to Int.MAX_VALUE and sink to the
        // end. For example, 120, null, 30 becomes 30, 120, null. sortedBy is stable, so ties keep
        // the server's order.
        val items = if (sorted) loaded.sortedBy { it.estimate?.seconds?.takeIf { s -> s >= 0 } ?: Int.MAX_VALUE } else loaded
        state.value = UiState(items, false, error, color)
    }

    /**
     * A factory is needed because the constructor takes arguments. It returns a PassbyViewModel
     * whatever class is asked for, hence the unchecked cast.
     */
    class Factory(private val repository: PassbyRepository, private val color: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PassbyViewModel(repository, color) as T
    }
}
