/*
 * Each start builds a fresh MediaBrowserCompat for PodcastService and connects it, and each stop
 * disconnects it. Once the browser is connected, subclasses get a MediaControllerCompat through
 * onBrowserConnected. They use load for one-shot child lists and addRow to fill a list with
 * clickable rows.
 */
package com.valsatec.android.podcast.ui.common

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.service.media.server.PodcastService

/**
 * A podcast page: connected to the podcast service's media browser while started, it loads its
 * items from there.
 */
abstract class PodcastBrowserFragment : Fragment() {
    /**
     * Set in onStart, so touching it before the first start throws; after onStop it holds a
     * disconnected browser.
     */
    protected lateinit var browser: MediaBrowserCompat

    override fun onStart() {
        super.onStart()
        val context = requireContext()
        browser = MediaBrowserCompat(context, ComponentName(context, PodcastService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                // The session token is read here because it is only available once the browser has
                // connected.
                onBrowserConnected(MediaControllerCompat(context, browser.sessionToken))
            }
        }, null)
        browser.connect()
    }

    override fun onStop() {
        browser.disconnect()
        super.onStop()
    }

    protected abstract fun onBrowserConnected(controller: MediaControllerCompat)

    /** The children of the media id, once; null when the service could not load them. */
    protected fun load(mediaId: String, onResult: (List<MediaItem>?) -> Unit) {
        browser.subscribe(mediaId, Bundle(), object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaItem>, options: Bundle) {
                // Unsubscribing on the first answer makes load a single read rather than a
                // standing subscription.
                browser.unsubscribe(parentId, this)
                // Answers that arrive after the fragment has left its activity are dropped, so
                // onResult never works on a detached fragment.
                if (isAdded) onResult(children)
            }

            override fun onError(parentId: String, options: Bundle) {
                browser.unsubscribe(parentId, this)
                if (isAdded) onResult(null)
            }
        })
    }

    /** A list row showing the item's title and subtitle; clicking it runs onClick. */
    protected fun addRow(list: LinearLayout, item: MediaItem, onClick: () -> Unit) {
        list.addView(TextView(requireContext()).apply {
            // A missing subtitle is dropped: title "Ep 1" with subtitle "News" gives "Ep 1 ·
            // News", and a null subtitle gives just "Ep 1".
            text = listOfNotNull(item.description.title, item.description.subtitle).joinToString(" · ")
            // Padding is in pixels, not dp.
            setPadding(0, 16, 0, 16)
            setOnClickListener { onClick() }
        })
    }

    protected fun showFailure(view: TextView) {
        view.setText(R.string.podcast_load_failed)
    }
}
