/*
 * Models the update notices answer, plus a view model that exposes it as a cold flow. Each
 * collection calls the API once and emits a single list. A missing notices list, or a failed call,
 * becomes an empty list.
 */
package notifications

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.AppLogger
import services.AppServices

/** The app's update notices as the API server lists them, newest first. */
data class UpdateNotices(val notices: List<UpdateNotice>?)

/** One notice: what changed, when (a date as the server writes it), and the page telling more. */
data class UpdateNotice(val id: Int, val title: String, val description: String?, val date: String, val url: String)

/**
 * The notification centre's notices, read again each time the screen starts collecting them;
 * none when the read fails. One flow, so that a recomposition keeps its collection.
 */
class NavGraph : ViewModel() {
    /**
     * Cold, so the API call runs for each collector rather than when the view model is created. A
     * failure is logged and emitted as an empty list.
     */
    private val updates: Flow<List<UpdateNotice>> = flow {
        // orEmpty covers an answer whose notices field is null.
        emit(runCatching { AppServices.getInstance().getApi().notices().notices.orEmpty() }
            .onFailure { AppLogger.log("notices: $it") }
            .getOrDefault(emptyList()))
    }

    /**
     * Always returns the same flow instance.
     */
    fun updates(): Flow<List<UpdateNotice>> = updates
}
