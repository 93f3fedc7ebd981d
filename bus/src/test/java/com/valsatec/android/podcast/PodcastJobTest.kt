/*
 * Walks a user through the podcast pages under Robolectric, with the host started before each test
 * and stopped after it, and the account provider answering signed in. The test drives the UI only
 * through three helpers. search types into the search input and presses Enter. click finds a shown
 * view by id name or text and clicks the view that takes the click. screen advances the main
 * looper until the shown texts pass a check. Each step therefore waits on what the page shows, and
 * a step whose text never appears fails with the texts last seen.
 */
package com.valsatec.android.podcast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.valsatec.android.podcast.follow.myfollow.MyFollowActivity
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import X7.SeverityParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer
import transit.server.TransitServer

/**
 * The podcast library's job, and the example of the README: the host's part (its settings and a
 * signed-in account handed in, the podcast service bound for media browsers) and then a user on
 * the discover page: search two words and page through, an empty search, follow a podcast and
 * find it in My follow, play an episode. It prints each screen's texts by id.
 */
@RunWith(RobolectricTestRunner::class)
class PodcastJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()

    @Before
    fun host() {
        PodcastHost.start(app, server)
        // Answers signed in, and signInHelper returns the same object, whose signIn does nothing.
        SeverityParser.init(object : SeverityParser.AccountProvider, SeverityParser.SignInHelper {
            override fun isLoggedIn() = true

            override fun signInHelper() = this

            override fun signIn(context: Context) {
            }
        })
    }

    @After
    fun stop() {
        PodcastHost.stop(server)
    }

    @Test
    fun searchFollowAndPlay() {
        val pct = Robolectric.buildActivity(PCTActivity::class.java, PCTActivity.discoverIntent(app)).setup().get()
        // The discover page counts as ready once both of these podcasts are listed.
        screen(pct, "discover") { it.contains("Bus Travel Guide Taiwan · Island Roads") && it.contains("Cycling the City · Bike Club") }

        click(pct, "discover_search")
        search(pct, "bus travel")
        // The first page shows 2 of 3 results and a More results row; clicking that row loads the
        // third result.
        screen(pct, "search page 1") { it.contains("2 of 3 podcasts") && it.contains("More results") }
        click(pct, "More results")
        val found = screen(pct, "search page 2") { it.contains("3 of 3 podcasts") }
        assertTrue(found.containsAll(listOf("Bus Stories · Taipei Transit Radio", "Night Bus Travel · Lin Mei", "Bus Travel Guide Taiwan · Island Roads")))
        search(pct, "ferry opera")
        // A search with no matches shows the no-results text quoting the query.
        screen(pct, "empty search") { it.contains("No podcasts found for \"ferry opera\"") }
        search(pct, "bus stories")
        screen(pct, "search") { it.contains("1 of 1 podcasts") }

        click(pct, "Bus Stories · Taipei Transit Radio")
        screen(pct, "podcast") { it.contains("Follow") && it.contains("1,520 followers") }
        click(pct, "Follow")
        // Following raises the count from 1,520 to 1,521 and turns the label to Following.
        screen(pct, "followed") { it.contains("Following") && it.contains("1,521 followers") }

        // A separate My follow activity lists the podcast just followed with its new count, so the
        // follow is seen beyond the podcast page.
        val myFollow = Robolectric.buildActivity(MyFollowActivity::class.java,
            MyFollowActivity.createIntent(app, listOf(j8.BikeViewModel.PODCAST))).setup().get()
        screen(myFollow, "my follow") { it.contains("Bus Stories · 1,521 followers") }

        click(pct, "Route 307 at dawn · Bus Stories")
        // The episode page shows its 20 s length before play is pressed.
        screen(pct, "episode") { it.contains("20 s") }
        click(pct, "audio_play")
        screen(pct, "playing") { it.contains("Playing") }
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        // android.title, android.text and android.mediaSession are the Notification extras keys
        // for title, text and media session token.
        println("notification: ${notification.extras.getString("android.title")} · ${notification.extras.getString("android.text")}, session ${notification.extras.get("android.mediaSession")}")
        assertEquals("Route 307 at dawn", notification.extras.getString("android.title"))
    }

    /**
     * Both the down and the up Enter event are sent, so a listener acting on either one sees the
     * key.
     */
    private fun search(activity: Activity, text: String) {
        val input = activity.findViewById<EditText>(com.quatador.mobile.client.android.abu.bus.R.id.search_input)
        input.setText(text)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** Runs the app until the screen's texts pass the check, then prints them. */
    private fun screen(activity: Activity, name: String, check: (List<String>) -> Boolean): List<String> {
        var texts = emptyList<String>()
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            texts = texts(activity.window.decorView).map { it.second }
            if (check(texts)) {
                println("[$name] " + texts(activity.window.decorView).joinToString(" | ") { "${it.first}=${it.second}" })
                return texts
            }
            Thread.sleep(5)
        }
        throw AssertionError("$name: $texts")
    }

    /** The visible texts, each with its view's id name. */
    private fun texts(view: View): List<Pair<String, String>> = when {
        // A hidden view drops its whole subtree, and texts come depth-first in child order.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() ->
            listOf((if (view.id > 0) view.resources.getResourceEntryName(view.id) else "") to view.text.toString())
        else -> emptyList()
    }

    /** Clicks the visible view with that id name or text. */
    private fun click(activity: Activity, idOrText: String) {
        // Searches depth-first, and the first shown view whose id name or text matches wins.
        fun find(view: View): View? = when {
            !view.isShown -> null
            view.id > 0 && view.resources.getResourceEntryName(view.id) == idOrText -> view
            view is TextView && view.text.toString() == idOrText -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val view = find(activity.window.decorView) ?: throw AssertionError("no $idOrText")
        // A view that passes its clicks on (the search bar) clicks its input; a label inside a view that
        // takes the clicks (the follow button) clicks that view.
        fun inner(view: View): View? = if (view.hasOnClickListeners()) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { inner(group.getChildAt(it)) } }
        (inner(view) ?: generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }).performClick()
        // The page it opens connects to the podcast service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
