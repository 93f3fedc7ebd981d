/*
 * Shows an episode once the media browser connects. It builds the episode's media id from the
 * podcast and episode arguments, loads that item to fill the title, podcast, description and
 * duration views, and wires the play button to play it. A controller callback keeps a state label
 * current; the callback is registered on connect and removed in onStop.
 */
package audio

import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R
import com.valsatec.android.podcast.ui.common.PodcastBrowserFragment
import model.Episode
import util.MediaIDFormat

/** An episode: its title, podcast, text and length, playing it, and the player's state. */
class AudioPage : PodcastBrowserFragment() {
    /**
     * Set on connect and kept so that onStop can unregister the callback; null before the browser
     * connects.
     */
    private var controller: MediaControllerCompat? = null
    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            showState(state)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_audio, container, false)

    override fun onBrowserConnected(controller: MediaControllerCompat) {
        this.controller = controller
        val view = requireView()
        // A missing argument becomes an empty string rather than null.
        val mediaId = MediaIDFormat.ofEpisode(
            requireArguments().getString(KEY_PODCAST_ID, ""), requireArguments().getString(KEY_EPISODE_ID, ""))
        // The callback is registered before the current state is read, so a change between the two
        // is not missed.
        controller.registerCallback(callback)
        showState(controller.playbackState)
        // A null or empty result shows the failure on the title view and leaves the other views
        // and the play button unset.
        load(mediaId) { items ->
            val episode = items?.firstOrNull()?.description ?: return@load showFailure(view.findViewById(R.id.audio_title))
            view.findViewById<TextView>(R.id.audio_title).text = episode.title
            view.findViewById<TextView>(R.id.audio_podcast).text = episode.subtitle
            view.findViewById<TextView>(R.id.audio_description).text = episode.description
            // The duration is read from the episode's extras under Episode.KEY_DURATION and
            // formatted by the podcast_duration string.
            view.findViewById<TextView>(R.id.audio_duration).text =
                getString(R.string.podcast_duration, episode.extras!!.getLong(Episode.KEY_DURATION))
            view.findViewById<View>(R.id.audio_play).setOnClickListener {
                // Plays the same media id that was loaded, with no extras.
                controller.transportControls.playFromMediaId(mediaId, null)
            }
        }
    }

    private fun showState(state: PlaybackStateCompat?) {
        // The labels are fixed English words; any other state, or no state, clears the label.
        val name = when (state?.state) {
            PlaybackStateCompat.STATE_PLAYING -> "Playing"
            PlaybackStateCompat.STATE_PAUSED -> "Paused"
            PlaybackStateCompat.STATE_BUFFERING -> "Buffering"
            PlaybackStateCompat.STATE_STOPPED -> "Stopped"
            PlaybackStateCompat.STATE_ERROR -> "Error"
            else -> ""
        }
        // view is null once the fragment's view is gone, so a late callback changes nothing.
        view?.findViewById<TextView>(R.id.audio_state)?.text = name
    }

    override fun onStop() {
        // Stops state updates once the page stops; the next connect registers the callback again.
        controller?.unregisterCallback(callback)
        super.onStop()
    }

    companion object {
        private const val KEY_PODCAST_ID = "key_podcast_id"
        private const val KEY_EPISODE_ID = "key_episode_id"
        private const val KEY_FROM_DEEPLINK = "key_from_deeplink"

        /**
         * Stores both ids and the deep-link flag as arguments, so they survive the fragment being
         * recreated.
         */
        fun newInstance(episodeId: String, podcastId: String, fromDeeplink: Boolean) = AudioPage().apply {
            arguments = Bundle().apply {
                putString(KEY_EPISODE_ID, episodeId)
                putString(KEY_PODCAST_ID, podcastId)
                putBoolean(KEY_FROM_DEEPLINK, fromDeeplink)
            }
        }
    }
}
