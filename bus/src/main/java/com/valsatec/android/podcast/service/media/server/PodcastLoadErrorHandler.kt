/*
 * Handles an uncaught exception in a coroutine that loads a podcast. With an active media session,
 * listeners receive a DATA_FAIL event holding the media id and the exception. In every case the
 * pending browser result is then answered with null.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class PodcastLoadErrorHandler(
    private val service: PodcastService,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mediaId: String
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // An inactive session gets no event, but result is still sent.
        if (!service.mediaSession.isActive) {
            result.sendResult(null)
            return
        }
        service.mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
            putString("key_media_id", mediaId)
            putSerializable("key_media_error", exception)
        })
        // Each branch sends the result exactly once, because a Result may be sent only one time.
        result.sendResult(null)
    }
}
