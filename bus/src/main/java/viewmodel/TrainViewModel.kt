/*
 * Holds the railway station data as a Result, or null when nothing is loaded. TrainViewModel
 * fetches on the IO dispatcher and posts the outcome. StationViewModel makes refresh a reset and
 * reload the fetch, and attach retries a failed fetch whenever the owner resumes.
 */
package viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.railway.TrainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.TrainData

/** The railway's stations and regions; each [refresh] loads them again. */
open class TrainViewModel : ViewModel() {
    protected val data = MutableLiveData<Result<TrainData>?>()
    val trainData: LiveData<Result<TrainData>?> = data

    open fun refresh() {
        // postValue is needed because this runs off the main thread. An exception from the
        // repository becomes a failed Result.
        viewModelScope.launch(Dispatchers.IO) { data.postValue(runCatching { TrainRepository.stations() }) }
    }
}

/** The stations of the station timetable screen: [refresh] forgets them, [reload] loads them. */
class StationViewModel : TrainViewModel() {
    fun stations(): LiveData<Result<TrainData>?> = trainData

    override fun refresh() {
        // Set directly, so this must be called on the main thread. A null value is not a failure,
        // so attach won't reload it.
        data.value = null
    }

    fun reload() = super.refresh()

    /** A load that failed is tried again each time [owner] resumes. */
    fun attach(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && data.value?.isFailure == true) reload()
        })
    }
}
