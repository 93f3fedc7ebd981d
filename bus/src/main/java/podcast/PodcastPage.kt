/*
 * Shows one podcast once the media browser has connected; the podcast is chosen by the id in the
 * fragment arguments. It loads the podcast's media item and fills in the title, author and
 * description. It binds the follow button and follower count to one FollowItem and lists the
 * episodes as rows that open the audio page. When the load fails, an error is shown on the title
 * view instead. newInstance builds the fragment with the arguments that podcastId reads.
 */
package podcast

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaControllerCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.follow.view.FollowButton
import com.valsatec.android.podcast.follow.view.FollowCountView
import com.valsatec.android.podcast.ui.common.PodcastBrowserFragment
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import core.PCTUi.PageType
import j8.BikeViewModel
import j8.FollowItem
import model.Episode
import model.Podcast
import util.MediaIDFormat

/** A podcast: its title, author and text, following it, and its episodes. */
class PodcastPage : PodcastBrowserFragment() {
    /**
     * Read from the arguments on each access, giving an empty id when the key is absent.
     * requireArguments throws when there is no bundle at all.
     */
    private val podcastId: String
        get() = requireArguments().getString(KEY_PODCAST_ID, "")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_podcast, container, false)

    override fun onBrowserConnected(controller: MediaControllerCompat) {
        // Taken before loading, so the callback fills this view.
        val view = requireView()
        load(MediaIDFormat.ofPodcast(podcastId)) { items ->
            val podcast = items?.firstOrNull()?.description ?: return@load showFailure(view.findViewById(R.id.podcast_title))
            // The class loader has to be set before parcelable lists are read from the extras, or
            // the MediaItem episodes cannot be unparcelled. The extras are required here.
            val extras = podcast.extras!!.apply { classLoader = MediaItem::class.java.classLoader }
            view.findViewById<TextView>(R.id.podcast_title).text = podcast.title
            view.findViewById<TextView>(R.id.podcast_author).text = podcast.subtitle
            view.findViewById<TextView>(R.id.podcast_description).text = podcast.description
            // getInt gives 0 when the follower count is absent. The same item is bound to both
            // views, so they show one podcast's state.
            val item = FollowItem(podcastId, BikeViewModel.PODCAST, podcast.title?.toString(), podcast.iconUri?.toString(),
                extras.getInt(Podcast.KEY_FOLLOWERS))
            view.findViewById<FollowButton>(R.id.podcast_follow).bind(item)
            view.findViewById<FollowCountView>(R.id.podcast_followers).bind(item)
            val list = view.findViewById<LinearLayout>(R.id.podcast_episodes)
            // Cleared first, so a second load does not stack duplicate rows.
            list.removeAllViews()
            // A missing episode list leaves the list empty. Each row's action opens the audio page
            // with the episode's id and this podcast's id. The cast requires the host activity to
            // be a PCTActivity.
            extras.getParcelableArrayList<MediaItem>(Podcast.KEY_EPISODES)?.forEach { episode ->
                addRow(list, episode) {
                    (activity as PCTActivity).showPage(PageType.AUDIO, episode.description.extras!!.getString(Episode.KEY_EPISODE_ID)!!, podcastId)
                }
            }
        }
    }

    companion object {
        private const val KEY_PODCAST_ID = "key_podcast_id"
        private const val KEY_FROM_DEEPLINK = "key_from_deeplink"

        /**
         * The way to set the arguments that podcastId reads; the deeplink flag is stored
         * alongside.
         */
        fun newInstance(podcastId: String, fromDeeplink: Boolean) = PodcastPage().apply {
            arguments = Bundle().apply {
                putString(KEY_PODCAST_ID, podcastId)
                putBoolean(KEY_FROM_DEEPLINK, fromDeeplink)
            }
        }
    }
}
