/*
 * Reports any uncaught exception from a player coroutine as an unexpected player error session
 * event with no extras. The exception itself is not passed on, and the session's active state is
 * not checked.
 */
package com.valsatec.android.podcast.service.media.server

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class PlayerErrorHandler(
    private val service: PodcastService
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {

            with(service) {
                mediaSession.sendSessionEvent("media.session.PLAYER_ERROR_TYPE_UNEXPECTED", null)
            }
        }
}
