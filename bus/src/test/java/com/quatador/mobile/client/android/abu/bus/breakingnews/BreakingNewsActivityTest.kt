/*
 * Drives the breaking-news screen and its ticker view under Robolectric. The first test launches
 * the screen through ActivityScenario against the rule's API server and waits for the first
 * headline. It then scrolls to the end of the first page so that the next page loads, taps the
 * eleventh item and checks the intent that opens the browser. The second test hosts the ticker in
 * a bare activity, gives it a two-headline adapter and moves the main looper's clock forward to
 * see it flip.
 */
package com.quatador.mobile.client.android.abu.bus.breakingnews

import adapter.NewsAdapter
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AdapterViewFlipper
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.ApiServerRule
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.model.Message
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BreakingNewsActivityTest {

    /**
     * An empty compose rule, because ActivityScenario starts the screen and not the rule; the rule
     * only finds and drives the composed nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val server = ApiServerRule()

    /**
     * True when any node has exactly this text. Unlike onNodeWithText it never throws, so
     * waitUntil can poll it safely.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theListLoadsMoreOnScrollAndAnItemOpensInTheBrowser() {
        ActivityScenario.launch<BreakingNewsActivity>(Intent(app, BreakingNewsActivity::class.java)).use { scenario ->
            compose.waitUntil(10_000) { shown("Route 307: detour on Zhongshan Road for road works") }
            // the first page holds ten; the eleventh comes once the list nears its end
            compose.onNode(hasScrollAction()).performScrollToIndex(9)
            // Scrolling to index 10 throws until the eleventh item exists, so each poll retries
            // the scroll and only then looks for that item's headline.
            compose.waitUntil(10_000) {
                runCatching { compose.onNode(hasScrollAction()).performScrollToIndex(10) }.isSuccess &&
                    shown("Route 忠孝幹線: weekend timetable from Saturday")
            }
            compose.onNodeWithText("Route 忠孝幹線: weekend timetable from Saturday").performClick()
            // The tap starts the browser from this screen, so the activity's shadow queue holds
            // that intent, with the item's link under the URL key.
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(BrowserActivity::class.java.name, started.component?.className)
                assertEquals("https://news.bus.example/11", started.getStringExtra("bundle_key_url"))
            }
        }
    }

    @Test
    fun theTickerFlipsThroughTheHeadlines() {
        Robolectric.buildActivity(android.app.Activity::class.java).setup().use { controller ->
            val activity = controller.get()
            val ticker = BreakingNewsView(activity)
            activity.setContentView(ticker)
            // the window manager's part: Robolectric's window reports itself gone to its views
            ticker.dispatchWindowVisibilityChanged(View.VISIBLE)
            ticker.setAdapter(NewsAdapter(listOf(Message("First", 0, "https://a.example", ""), Message("Second", 0, "https://b.example", ""))))
            ticker.startFlipping()
            val flipper = ticker.findViewById<AdapterViewFlipper>(R.id.view_flipper)
            // Running the queued tasks once lays out the first headline before any flip is due.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("First", flipper.currentView.findViewById<TextView>(R.id.news_title).text.toString())
            // Moving the fake clock on by 3.1 s lets one flip run, which brings up the second
            // headline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
            assertEquals("Second", flipper.currentView.findViewById<TextView>(R.id.news_title).text.toString())
        }
    }
}
