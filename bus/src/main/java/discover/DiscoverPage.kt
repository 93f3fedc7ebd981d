/*
 * Shows the discover page: its search bar and My follow row open other pages, and once the media
 * browser connects, it fills a list with podcast rows from each discover module. Tapping a row
 * opens that podcast's page by the id taken from the row's media id.
 */
package discover

import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.follow.myfollow.MyFollowActivity
import com.valsatec.android.podcast.ui.common.PodcastBrowserFragment
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.valsatec.android.podcast.ui.search.SearchBarView
import core.PCTUi.PageType
import j8.BikeViewModel
import util.MediaIDFormat

/** The discover page: the search bar, My follow, and the podcasts of the discover modules. */
class DiscoverPage : PodcastBrowserFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_discover, container, false).apply {
            findViewById<SearchBarView>(R.id.discover_search).apply {
                // A hidden cursor and a click listener make the bar act as a button that opens the
                // search page.
                setCursorVisible(false)
                setOnClickListener { (activity as PCTActivity).showPage(PageType.SEARCH) }
            }
            findViewById<View>(R.id.discover_my_follow).setOnClickListener {
                startActivity(MyFollowActivity.createIntent(requireContext(), listOf(BikeViewModel.PODCAST)))
            }
        }

    override fun onBrowserConnected(controller: MediaControllerCompat) {
        val list = requireView().findViewById<LinearLayout>(R.id.discover_list)
        // Cleared first so that a repeated connection does not add the rows a second time.
        list.removeAllViews()
        for (module in 0 until MODULES) {
            // Rows of all modules go into the same list, in the order their loads call back; a
            // null list means the load failed and shows the failure message.
            load(MediaIDFormat.ofDiscovery(module)) { items ->
                items?.forEach { podcast ->
                    addRow(list, podcast) {
                        (activity as PCTActivity).showPage(PageType.PODCAST, podcastId = MediaIDFormat.getIdPair(podcast.mediaId!!)[0])
                    }
                } ?: showFailure(requireView().findViewById<TextView>(R.id.discover_message))
            }
        }
    }

    companion object {
        /** The discover modules shown: the featured and the new podcasts. */
        private const val MODULES = 2

        fun newInstance() = DiscoverPage()
    }
}
