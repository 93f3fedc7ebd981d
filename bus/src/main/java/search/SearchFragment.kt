/*
 * Runs the podcast search page through the connected media browser. Enter in the search bar starts
 * a fresh search at offset 0, and the More button continues the last query from the offset the
 * previous page returned. Each result page appends rows, adds to a running count, and reads the
 * next offset and the total from the result's extras. The query, next offset and shown count are
 * shared between these calls and reset only when a search starts at 0.
 */
package search

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.ui.common.PodcastBrowserFragment
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.valsatec.android.podcast.ui.search.SearchBarView
import core.PCTUi.PageType
import model.Podcast
import util.MediaIDFormat

/**
 * The search page: the podcast service's search, a page at a time ("More results" asks for the
 * next one), or the empty state when nothing matches.
 */
class SearchFragment : PodcastBrowserFragment() {
    private lateinit var searchBar: SearchBarView
    private lateinit var results: LinearLayout
    private lateinit var more: View
    private lateinit var message: TextView
    private var query = ""
    /**
     * -1 means there is no further page; More is only shown for a value of 0 or more.
     */
    private var nextOffset = -1
    private var shown = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_search, container, false).apply {
            searchBar = findViewById(R.id.search_bar)
            results = findViewById(R.id.search_results)
            more = findViewById(R.id.search_more)
            message = findViewById(R.id.search_message)
            // Every Enter event is consumed, but a search runs only on key up, so one press gives
            // one search; other keys pass through.
            searchBar.setEditTextOnKeyListener(View.OnKeyListener { _, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_ENTER) return@OnKeyListener false
                // The media browser takes no empty query.
                if (event.action == KeyEvent.ACTION_UP && searchBar.getText().isNotBlank()) search(searchBar.getText().trim(), 0)
                true
            })
            // Uses the stored query and offset, so More continues the last search rather than
            // whatever the bar now holds.
            more.setOnClickListener { search(query, nextOffset) }
        }

    override fun onBrowserConnected(controller: MediaControllerCompat) {
        searchBar.requestSearchFocus()
    }

    private fun search(text: String, offset: Int) {
        // Offset 0 starts a new search, clearing the old rows and the count; later pages keep them
        // and append.
        if (offset == 0) {
            query = text
            shown = 0
            results.removeAllViews()
        }
        // Hidden while a page loads so it cannot be tapped again for the same offset.
        more.visibility = View.GONE
        val extras = Bundle().apply { putInt(Podcast.KEY_NEXT_OFFSET, offset) }
        browser.search(text, extras, object : MediaBrowserCompat.SearchCallback() {
            override fun onSearchResult(query: String, extras: Bundle?, items: MutableList<MediaBrowserCompat.MediaItem>) {
                // Results can arrive after the fragment is detached, when there is no activity or
                // resources to use.
                if (!isAdded) return
                items.forEach { podcast ->
                    addRow(results, podcast) {
                        (activity as PCTActivity).showPage(PageType.PODCAST, podcastId = MediaIDFormat.getIdPair(podcast.mediaId!!)[0])
                    }
                }
                shown += items.size
                // Example: a page whose extras give next offset 20 shows More, and tapping it asks
                // for offset 20. With no such key the value is -1 and More stays hidden.
                nextOffset = extras?.getInt(Podcast.KEY_NEXT_OFFSET, -1) ?: -1
                more.visibility = if (nextOffset >= 0) View.VISIBLE else View.GONE
                // Without a total in the extras, the shown count stands in as the total, e.g. 20
                // of 20.
                message.text = if (shown == 0) getString(R.string.podcast_search_empty, query)
                else getString(R.string.podcast_search_count, shown, extras?.getInt(Podcast.KEY_TOTAL) ?: shown)
            }

            override fun onError(query: String, extras: Bundle?) {
                if (isAdded) showFailure(message)
            }
        })
    }

    companion object {
        fun newInstance() = SearchFragment()
    }
}
