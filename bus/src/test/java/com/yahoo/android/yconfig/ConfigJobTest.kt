package com.yahoo.android.yconfig

import android.app.Application
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.yahoo.android.yconfig.internal.ConfigManager
import com.yahoo.android.yconfig.internal.SeverityParser
import com.yahoo.android.yconfig.internal.TriggerType
import com.yahoo.android.yconfig.ui.OptInActivity
import errors.FetchError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer

@RunWith(RobolectricTestRunner::class)
class ConfigJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()

    init {
        System.setProperty("yconfig.server", server.start() + "/config.example")
    }

    @After
    fun stop() {
        System.clearProperty("yconfig.server")
        server.stop()
    }

    /**
     * Filled in callback order by both fetches and never reset between them, so the second check
     * sees four entries.
     */
    private val outcomes = mutableListOf<String>()
    private val callback = object : SeverityParser.Callback {
        override fun onSuccess() { outcomes += "success" }
        override fun onError(error: FetchError) { outcomes += "error $error" }
        override fun onComplete() { outcomes += "complete" }
    }

    /**
     * Run as the config SDK's example: the app fetches its config at set-up as a caller would, then
     * again (answered 304 by the config server stand-in), and the opt-in screen lists the experiments.
     */
    @Test
    fun fetchesTheConfigThenGets304AndListsTheExperiments() {
        val manager = ConfigManager.getInstance(app)
        // The result is read right after fetch returns, so the test counts on the fetch having
        // finished by then.
        val first = manager.fetch(TriggerType.SETUP, callback)
        println("first fetch: HTTP ${first.fetchTask.responseCode}, states ${manager.stateHistory}, features ${manager.getFeature("route_map_v2")}, experiments ${manager.experiments.values}")
        assertEquals(200, first.fetchTask.responseCode)
        assertEquals(true, manager.getFeature("route_map_v2"))
        assertEquals(setOf("dashboard_color", "search_keypad"), manager.experiments.keys)
        assertEquals(listOf("STARTING", "FETCHING", "HANDLING_FETCH_RESULT", "DONE"), manager.stateHistory)

        val second = manager.fetch(TriggerType.MANUAL, callback)
        println("second fetch: HTTP ${second.fetchTask.responseCode}, outcomes $outcomes")
        assertEquals(304, second.fetchTask.responseCode)
        // Each fetch reports success and then complete, the 304 one included, and no error entry
        // appears.
        assertEquals(listOf("success", "complete", "success", "complete"), outcomes)
        assertEquals(true, manager.getFeature("route_map_v2"))

        val activity = Robolectric.buildActivity(OptInActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.yconfig_experiment_list)
        // Up to 100 rounds of idling the main looper and sleeping 20 ms while the list has no
        // adapter.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.adapter != null) return@repeat
            Thread.sleep(20)
        }
        // Each row is built by asking the adapter for its view, which must be a TextView.
        val rows = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
        println("opt-in screen: $rows")
        // Both sides are sorted, so row order doesn't matter; each row reads id: bucket.
        assertEquals(manager.experiments.values.map { "${it.id}: ${it.bucket}" }.sorted(), rows.sorted())
        assertTrue(rows.isNotEmpty())
    }
}
