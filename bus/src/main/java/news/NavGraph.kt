/*
 * A ViewModelProvider factory that builds a BikeViewModel over the given repository and API,
 * whatever class is requested. Because of the unchecked cast, it should only be asked for
 * BikeViewModel.
 */
package news

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.MessageRepository
import services.BusApi

/** Makes the news view model over the repository and the API it reads from. */
class NavGraph(private val repository: MessageRepository, private val api: BusApi) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BikeViewModel(repository, api) as T
}
