/*
 * Records why a data fetch failed and closes the browser request. On an uncaught coroutine
 * exception it writes an error code into the given bundle, then answers the result with null.
 */
package com.valsatec.android.podcast.service.media.server

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import common.ErrorHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import network.NetworkUtil

class DataFetchErrorHandler(
    private val bundle: Bundle?,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // A null bundle gets no code. Otherwise NETWORK_NOT_AVAILABLE is chosen when offline and
        // DATA_FETCH_FAIL when connected, whatever the exception.
        bundle?.putSerializable(
            "key_data_fetch_error",
            if (!NetworkUtil.isConnected()) ErrorHandler.ErrorCode.NETWORK_NOT_AVAILABLE else ErrorHandler.ErrorCode.DATA_FETCH_FAIL
        )
        result.sendResult(null)
    }
}
