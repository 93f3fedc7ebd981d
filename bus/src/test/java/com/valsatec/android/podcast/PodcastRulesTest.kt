/*
 * Checks single rules of the podcast library under Robolectric, each test with the service freshly
 * started by PodcastHost and stopped after. The media-id helpers and the browse root are called
 * directly on the service. The record test connects a MediaBrowserCompat through the binder
 * PodcastHost registered, plays an episode through a controller on the browser's session token,
 * and reads the records database. The follow test swaps in a signed-out account, and the browser
 * test checks which urls start an activity. waitFor ties each asynchronous step to the main
 * looper.
 */
package com.valsatec.android.podcast

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.test.core.app.ApplicationProvider
import com.valsatec.android.podcast.follow.view.FollowButton
import com.valsatec.android.podcast.service.media.server.PodcastService
import com.valsatec.android.podcast.ui.common.activity.BrowserActivity
import X7.SeverityParser
import i8.FollowState
import j8.BikeViewModel
import j8.FollowItem
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import m8.EmbraceBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import transit.server.TransitServer
import util.MediaIDFormat
import util.MediaIDFormat.MediaType

/** The rules the podcast jobs rest on: media ids, the service's answers and records, who may browse, following, pages opened. */
@RunWith(RobolectricTestRunner::class)
class PodcastRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()
    /**
     * Set in start from PodcastHost, so each test works with the service created for it.
     */
    private lateinit var service: PodcastService

    @Before
    fun start() {
        service = PodcastHost.start(app, server)
    }

    @After
    fun stop() {
        PodcastHost.stop(server)
    }

    /**
     * Up to 500 rounds of moving the main looper 10 ms and sleeping 5 ms; throws an error naming
     * what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun mediaIdsNameTheirTypeAndParts() {
        // An episode id built from p1 and e2 reads back as type EPISODE with parts p1 and e2; the
        // discovery playlist id keeps its index 0 as the string 0.
        assertEquals(MediaType.EPISODE, MediaIDFormat.getIdMediaType(MediaIDFormat.ofEpisode("p1", "e2")))
        assertEquals(listOf("p1", "e2"), MediaIDFormat.getIdPair(MediaIDFormat.ofEpisode("p1", "e2")))
        assertEquals(MediaType.DISCOVERY_PLAYLIST, MediaIDFormat.getIdMediaType(MediaIDFormat.ofDiscoveryPlaylist(0, "p4")))
        assertEquals(listOf("0", "p4"), MediaIDFormat.getIdPair(MediaIDFormat.ofDiscoveryPlaylist(0, "p4")))
        assertEquals(MediaType.DISCOVERY_PLAY_RECORDS, MediaIDFormat.getIdMediaType(MediaIDFormat.PLAY_RECORDS))
        // The root id / is no typed media id and reads as UNKNOWN.
        assertEquals(MediaType.UNKNOWN, MediaIDFormat.getIdMediaType("/"))
    }

    @Test
    fun onlyThisAppAndTheListedPackagesBrowse() {
        // This app's package gets the root /, and another package with another uid gets the root
        // @empty@. com.android.bluetooth, even with this app's uid, gets no root and cannot
        // browse.
        assertEquals("/", service.onGetRoot(app.packageName, Process.myUid(), null)?.rootId)
        assertEquals("@empty@", service.onGetRoot("com.example.other", Process.myUid() + 1, null)?.rootId)
        assertNull(service.onGetRoot("com.android.bluetooth", Process.myUid(), null))
    }

    @Test
    fun unknownItemsFailAndAPlayedEpisodeIsRecordedAtItsEnd() {
        var connected = false
        val browser = MediaBrowserCompat(app, ComponentName(app, PodcastService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                connected = true
            }
        }, null)
        browser.connect()
        waitFor("connection") { connected }
        // Subscribes, waits for either callback, then unsubscribes so a later load of the same id
        // subscribes afresh; a null result means onError was called.
        fun load(mediaId: String): List<String>? {
            var result: List<String>? = null
            var done = false
            browser.subscribe(mediaId, Bundle(), object : MediaBrowserCompat.SubscriptionCallback() {
                override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, options: Bundle) {
                    result = children.map { it.mediaId!! }
                    done = true
                }

                override fun onError(parentId: String, options: Bundle) {
                    done = true
                }
            })
            waitFor(mediaId) { done }
            browser.unsubscribe(mediaId)
            return result
        }
        // An unknown podcast and discovery page 2 both end in onError.
        assertNull(load(MediaIDFormat.ofPodcast("p9")))
        assertNull(load(MediaIDFormat.ofDiscovery(2)))
        // Before any play, the play records don't list the episode.
        assertEquals(false, load(MediaIDFormat.PLAY_RECORDS)!!.contains("episode/p2/e1"))

        val controller = MediaControllerCompat(app, browser.sessionToken)
        // This command reaches the session callback only through the proxied token binder set up
        // in PodcastHost.
        controller.transportControls.playFromMediaId("episode/p2/e1", null)
        waitFor("the episode playing") { controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        // The short episode plays to its end, and the state moves on to STOPPED.
        waitFor("the episode's end") { controller.playbackState?.state == PlaybackStateCompat.STATE_STOPPED }
        // Reads the records on a single-thread executor so the database query runs off the test's
        // main thread; get() blocks until the query returns.
        fun records() = java.util.concurrent.Executors.newSingleThreadExecutor()
            .submit<List<u8.PodcastEntity>?> { service.episodeRecordsDB.getPodcastDao().getRecords(0, 10) }.get()!!
        // A record at 0 may come first (the player ready before it plays); the end's record replaces it.
        waitFor("the record") { records().any { it.podcastId == "p2" && it.position > 0 } }
        // Played to its end, the episode is recorded at its whole length (2 s).
        assertEquals(2000L, records().single { it.podcastId == "p2" }.position)
        // After the play, the play records list the episode.
        assertEquals(true, load(MediaIDFormat.PLAY_RECORDS)!!.contains("episode/p2/e1"))
    }

    @Test
    fun aSignedOutUserIsSentToSignInAndFollowsNothing() {
        var signIns = 0
        // Replaces any account set before with a signed-out one whose signIn counts its calls.
        SeverityParser.init(object : SeverityParser.AccountProvider, SeverityParser.SignInHelper {
            override fun isLoggedIn() = false

            override fun signInHelper() = this

            override fun signIn(context: Context) {
                signIns++
            }
        })
        // The podcast page's button, inflated as the page does.
        val page = android.view.LayoutInflater.from(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
            .inflate(com.quatador.mobile.client.android.abu.bus.R.layout.page_podcast, null)
        val button = page.findViewById<FollowButton>(com.quatador.mobile.client.android.abu.bus.R.id.podcast_follow)
        val item = FollowItem("p6", BikeViewModel.PODCAST, "Train Talk", null, 640)
        button.bind(item)
        // Lets the button's binding to the item settle before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, signIns)
        // The first follow state emitted for the item is still FALSE, so the click only asked for
        // sign-in.
        assertEquals(FollowState.FALSE, runBlocking { EmbraceBridge.observe(item).first().state })
    }

    @Test
    fun theBrowserOpensOnlyTheAppsOwnPages() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        BrowserActivity.start(activity, "Terms", "https://podcast.example/terms")
        // An https page starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        BrowserActivity.start(activity, "Terms", "file:///android_asset/podcast/terms.html")
        // An asset page starts one, with the url handed in as the url extra.
        assertEquals("file:///android_asset/podcast/terms.html", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
    }
}
