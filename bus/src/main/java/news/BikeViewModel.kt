/*
 * Holds the news list for the screen and runs one repository read at a time in viewModelScope. A
 * successful read replaces the list. A failed read is logged and leaves the list as it was, or
 * makes it empty if nothing was ever read. The fetching flag drops calls that arrive while a read
 * is running.
 */
package news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatador.mobile.client.android.abu.bus.model.Message
import kotlinx.coroutines.launch
import logging.AppLogger
import repository.MessageRepository
import services.BusApi

/** The breaking news list: what the repository has read, and its next reads, one at a time. */
class BikeViewModel(private val repository: MessageRepository, private val api: BusApi) : ViewModel() {
    private val newsData = MutableLiveData<List<Message>>()
    /**
     * Touched only on the main thread, because viewModelScope starts its coroutines on the main
     * dispatcher.
     */
    private var fetching = false

    /** The news read so far; empty after a first read failed. */
    val news: LiveData<List<Message>> get() = newsData

    /** Reads the first page again when [forceRefresh], else the next one; ignored while a read runs. */
    fun fetchNews(forceRefresh: Boolean = false) {
        if (fetching) return
        fetching = true
        viewModelScope.launch {
            runCatching { repository.fetchNews(api, forceRefresh) }
                .onSuccess { newsData.value = it }
                .onFailure {
                    AppLogger.log("news: $it")
                    // Empty rather than null, so NewsList shows its empty message and retry button
                    // instead of drawing nothing.
                    if (newsData.value == null) newsData.value = emptyList()
                }
            // Reset after either outcome, so the next call can start a read.
            fetching = false
        }
    }
}
