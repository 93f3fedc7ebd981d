/*
 * Holds a train search's results as LiveData and refreshes them on a timer. load turns the chosen
 * moment into the API's date and time strings and stores the search as a closure. fetch runs that
 * closure on the IO dispatcher and posts Loaded or Failed. resume and pause start and cancel one
 * polling job, and loadedAt decides whether resume fetches at once.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdConfig
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdsTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import model.TrainTimeType
import model.TrainTrip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The trains of a schedule search with their status; while the screen is resumed their delays are
 * fetched again every [REFRESH_MS].
 */
class ReportProcessor : ViewModel() {
    /**
     * Initial until the first fetch answers; after that, each fetch replaces the state with Loaded
     * or Failed.
     */
    sealed class ReportState {
        object Initial : ReportState()
        class Loaded(val trains: List<TrainTrip>) : ReportState()
        object Failed : ReportState()
    }

    private val state = MutableLiveData<ReportState>(ReportState.Initial)
    private val collapsed = MutableLiveData(false)
    /**
     * The last search, kept so that polling can repeat it; it is null before load, and fetch then
     * does nothing.
     */
    private var query: (() -> List<TrainTrip>)? = null
    private var polling: Job? = null
    /**
     * The time passed to the last fetch, not the time its answer arrived; at 0 the first resume
     * fetches at once.
     */
    private var loadedAt = 0L

    fun reportState(): LiveData<ReportState> = state

    /** Whether the status panel is folded; it is not, as no ad takes its room in this build. */
    fun collapsedState(): LiveData<Boolean> = collapsed

    /** The tracking label of row [index]; null without such a row. */
    fun slkAt(index: Int): String? = (state.value as? ReportState.Loaded)?.trains?.getOrNull(index)?.let { "train_${it.trainNo}" }

    /**
     * Searches the trains from [from] to [to] leaving after, or with [option] Arrival arriving
     * before, [timeMillis]; [now], the ad [screen] and slot [width] and [margin] are the ad
     * service's, which this build has not.
     */
    fun load(from: String, to: String, timeMillis: Long, option: TrainTimeType, now: Long, screen: AdConfig.Screen, width: Int, margin: Int) {
        // Both strings use the device's default zone, which SimpleDateFormat uses unless told
        // otherwise; for example, five past eight in the morning gives 08:05.
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timeMillis))
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(timeMillis))
        // The closure captures the strings, so later polls repeat the same date and time rather
        // than moving forward.
        query = { TrainRepository.search(from, to, date, time, option) }
        fetch(now)
    }

    fun pause() {
        polling?.cancel()
    }

    /** Fetches again at once when the last answer is older than [REFRESH_MS], then every [REFRESH_MS]. */
    fun resume(now: Long) {
        // Any earlier job is cancelled first, so only one loop polls at a time.
        polling?.cancel()
        polling = viewModelScope.launch {
            // For example, if the last load was 45 s ago there is no fetch now and the next comes
            // after 60 s; if it was 90 s ago, one runs at once.
            if (now - loadedAt >= REFRESH_MS) fetch(now)
            while (isActive) {
                delay(REFRESH_MS)
                // Later fetches use the clock time, not the now passed to resume.
                fetch(System.currentTimeMillis())
            }
        }
    }

    private fun fetch(now: Long) {
        val search = query ?: return
        loadedAt = now
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs off the main thread; any exception from the
            // request or the parsing becomes Failed.
            state.postValue(runCatching { ReportState.Loaded(search()) }.getOrElse { ReportState.Failed })
        }
    }

    class Factory(private val adsTracker: AdsTracker) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ReportProcessor() as T
    }

    companion object {
        const val REFRESH_MS = 60_000L
    }
}
