package com.quatador.mobile.privacy

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import transit.server.BusAppServer

@RunWith(RobolectricTestRunner::class)
class PrivacyLinkActivityTest {

    private val server = BusAppServer.create()

    /**
     * Runs at construction, before any test method builds the activity, so the property is already
     * set when the activity looks up its server.
     */
    init {
        System.setProperty("privacy.server", server.start() + "/privacy.example")
    }

    @After
    fun stop() {
        System.clearProperty("privacy.server")
        server.stop()
    }

    /**
     * Int values are put in as Int extras and every other value is cast to String, so an extra of
     * any other type fails the cast.
     */
    private fun open(vararg extras: Pair<String, Any>) = Robolectric.buildActivity(PrivacyLinkActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext<Application>(), PrivacyLinkActivity::class.java).apply {
            extras.forEach { (key, value) -> if (value is Int) putExtra(key, value) else putExtra(key, value as String) }
        }).setup().get()

    /**
     * Up to 200 rounds of idling the main looper with a 25 ms sleep between them, about 5 s in
     * all; on timeout it returns without failing, and the assertions after it report the miss.
     */
    private fun awaitMainLooper(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun opensTheLinkTheBackendGivesForTheType() {
        val activity = open("com.quatador.mobile.privacy.linkType" to 9, "com.quatador.mobile.privacy.guid" to "user-7",
            "com.quatador.mobile.privacy.brand" to "bus")
        // Type 9 with a guid and brand is answered with a link, after which the activity finishes.
        awaitMainLooper { activity.isFinishing }
        val opened = shadowOf(activity).nextStartedActivity
        println("privacy link opened: ${opened.action} ${opened.data}")
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://privacy.example/bus/cookies?guid=user-7", opened.dataString)
    }

    @Test
    fun showsTheErrorDialogWhenTheBackendRefuses() {
        val activity = open("com.quatador.mobile.privacy.linkType" to 1)
        awaitMainLooper { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        println("privacy link refused: ${dialog.findViewById<TextView>(R.id.privacy_dialog_message).text}")
        assertEquals(activity.getString(R.string.privacy_link_error), dialog.findViewById<TextView>(R.id.privacy_dialog_message).text.toString())
        dialog.findViewById<TextView>(R.id.privacy_dialog_ok).performClick()
        assertTrue(activity.isFinishing)
    }
}
