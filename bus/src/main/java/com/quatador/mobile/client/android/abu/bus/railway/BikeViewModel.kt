/*
 * Loads one station's timetable for the railway screen and exposes it through timetable as a
 * nullable Result. loadTimetable fetches on the IO dispatcher and posts the result. clear sets it
 * back to null.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.AdsController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Timetable
import reporting.Report
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A station's timetable on the station timetable screen: the trains still to leave; null while loading. */
class BikeViewModel : ViewModel() {
    /**
     * Null means no result yet: before the first load and again after clear.
     */
    private val data = MutableLiveData<Result<List<Timetable>>?>()

    fun timetable(): LiveData<Result<List<Timetable>>?> = data

    fun clear() {
        data.value = null
    }

    /**
     * Loads the trains leaving [stationId] on [date] (yyyyMMdd) from [now] on (epoch millis); the
     * report category and the ad slot's [width] and [margin] are the ad service's, which this build has not.
     */
    fun loadTimetable(date: String, stationId: String, now: Long, category: Report.ReportCategory, width: Int, margin: Int) {
        // The cutoff is the device's local time of now as HH:mm. It is compared with departure as
        // text, so departure must use the same zero-padded form; at 08:05, departures from 08:05
        // on are kept.
        val from = SimpleDateFormat("HH:mm", Locale.US).format(Date(now))
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs off the main thread. A failure is posted as a
            // failed Result instead of thrown.
            data.postValue(runCatching { TrainRepository.timetable(stationId, date).filter { it.departure >= from } })
        }
    }

    /**
     * Returns a BikeViewModel whatever class is requested, hence the unchecked cast.
     */
    class Factory(private val adsController: AdsController) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = BikeViewModel() as T
    }
}
