/*
 * Hosts one of four pages (audio, podcast, search, discover) in a single container, chosen by a
 * PageType carried in the intent. The companion builders store the page type, ids and deeplink
 * flag under the keys that onCreate reads. onCreate adds the first fragment only on a fresh start.
 * showPage later replaces the shown fragment and records each change on the back stack.
 * createFragment maps each PageType to its fragment for both paths.
 */
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import audio.AudioPage
import core.PCTUi.PageType
import discover.DiscoverPage
import podcast.PodcastPage
import resources.R
import search.SearchFragment

class PCTActivity : AppCompatActivity() {

    companion object {
        fun searchIntent(context: Context): Intent {
            val i = Intent(context, PCTActivity::class.java)
            i.putExtra("key_page_type", PageType.SEARCH)
            return i
        }

        /**
         * No episode id is set, so onCreate reads it as an empty string.
         */
        fun podcastIntent(context: Context, podcastId: String, fromDeeplink: Boolean): Intent {
            val i = Intent(context, PCTActivity::class.java)
            i.putExtra("key_page_type", PageType.PODCAST)
            i.putExtra("key_podcast_id", podcastId)
            i.putExtra("key_from_deeplink", fromDeeplink)
            return i
        }

        fun audioIntent(context: Context, episodeId: String, podcastId: String, fromDeeplink: Boolean): Intent {
            val i = Intent(context, PCTActivity::class.java)
            i.putExtra("key_page_type", PageType.AUDIO)
            i.putExtra("key_podcast_id", podcastId)
            i.putExtra("key_episode_id", episodeId)
            i.putExtra("key_from_deeplink", fromDeeplink)
            return i
        }

        /**
         * Neither id is set, so onCreate passes empty strings for both.
         */
        fun discoverIntent(context: Context, fromDeeplink: Boolean = false): Intent {
            val i = Intent(context, PCTActivity::class.java)
            i.putExtra("key_page_type", PageType.DISCOVER)
            i.putExtra("key_from_deeplink", fromDeeplink)
            return i
        }
    }


    /**
     * Assigned in onCreate; calling showPage before that throws on the uninitialized lateinit.
     */
    private lateinit var container: CoordinatorLayout

    /**
     * The empty id defaults fit SEARCH and DISCOVER, which take no ids. AUDIO and PODCAST pages
     * receive whatever ids are passed, including empty ones.
     */
    fun showPage(
        pageType: PageType,
        episodeId: String = "",
        podcastId: String = "",
        fromDeeplink: Boolean = false
    ) {
        val fragment = createFragment(pageType, episodeId, podcastId, fromDeeplink)
        // Each call adds a back-stack entry under the same name, so Back pops to the previous page
        // instead of closing the activity. The fragment is tagged with its simple class name.
        supportFragmentManager.beginTransaction()
            .replace(container.id, fragment, fragment.javaClass.simpleName)
            .addToBackStack("PCT_BACKSTACK")
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pct)
        container = findViewById(R.id.container)

        // skip when restoring from a saved state
        if (savedInstanceState != null) return

        // Reaching here means a fresh start. On restore, the fragment manager brings back its own
        // fragments, and adding another would put a second page in the container.
        val podcastId = intent.getStringExtra("key_podcast_id") ?: ""
        val episodeId = intent.getStringExtra("key_episode_id") ?: ""
        // The cast needs key_page_type to be present; an intent without it throws here.
        val pageType = intent.getSerializableExtra("key_page_type") as PageType
        val fromDeeplink = intent.getBooleanExtra("key_from_deeplink", false)

        val fragment = createFragment(pageType, episodeId, podcastId, fromDeeplink)

        // Uses add with no back-stack entry, so pressing Back on this first page leaves the
        // activity.
        supportFragmentManager
            .beginTransaction()
            .add(container.id, fragment, fragment.javaClass.simpleName)
            .commit()
    }

    private fun createFragment(
        pageType: PageType,
        episodeId: String,
        podcastId: String,
        fromDeeplink: Boolean
    ): Fragment {
        return when (pageType) {
            PageType.AUDIO -> AudioPage.newInstance(
                episodeId,
                podcastId,
                fromDeeplink
            )
            PageType.PODCAST -> PodcastPage.newInstance(podcastId, fromDeeplink)
            PageType.SEARCH -> SearchFragment.newInstance()
            PageType.DISCOVER -> DiscoverPage.newInstance()
        }
    }
}
