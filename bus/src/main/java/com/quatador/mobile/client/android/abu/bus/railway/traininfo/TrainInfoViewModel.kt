/*
 * Holds one train's details as a Result in LiveData. load runs the repository request on the IO
 * dispatcher and posts either the success or the exception. The screen observes info or
 * getTrainInfo, which return the same object.
 */
package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.ads.NavGraph
import com.quatador.mobile.client.android.abu.bus.railway.TrainRepository
import embrace.EmbraceBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.TrainInfo

/** A train and its stops; no value while loading. */
class TrainInfoViewModel : ViewModel() {
    private val data = MutableLiveData<Result<TrainInfo>>()
    val info: LiveData<Result<TrainInfo>> = data

    fun getTrainInfo(): LiveData<Result<TrainInfo>> = info

    fun load(trainId: String, lang: String) {
        // Each call starts a new request; when two overlap, whichever finishes last sets the
        // value.
        viewModelScope.launch(Dispatchers.IO) { data.postValue(runCatching { TrainRepository.info(trainId, lang) }) }
    }

    /** Loads the train for the screen [screen], whose ad slot is [width] dp wide with [margin]; this build shows no ads. */
    fun loadTrainInfo(trainId: String, lang: String, screen: EmbraceBridge.Screen, width: Int, margin: Int) = load(trainId, lang)

    class Factory(private val navigationSpec: NavGraph? = null) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TrainInfoViewModel() as T
    }
}
