package com.valsatec.android.podcast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.test.core.app.ApplicationProvider
import com.valsatec.android.podcast.service.media.server.PodcastService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.AppConfig
import transit.server.BusAppServer
import transit.server.TransitServer

@RunWith(RobolectricTestRunner::class)
class PodcastServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server: TransitServer = BusAppServer.create()
    private lateinit var service: PodcastService

    @Before
    fun start() {
        System.setProperty("podcast.api.base", server.start() + "/podcast.example/api")
        AppConfig.init(app, "BusApp")
        service = Robolectric.buildService(PodcastService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PodcastService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
    }

    @After
    fun stop() {
        System.clearProperty("podcast.api.base")
        server.stop()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun searchesAndPlaysThroughAMediaBrowser() {
        var connected = false
        val browser = MediaBrowserCompat(app, ComponentName(app, PodcastService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                connected = true
            }
        }, null)
        browser.connect()
        waitFor("connection") { connected }

        val pages = mutableListOf<List<String>>()
        val extras = Bundle()
        repeat(2) {
            var page: List<String>? = null
            browser.search("bus travel", extras, object : MediaBrowserCompat.SearchCallback() {
                override fun onSearchResult(query: String, extras: Bundle?, items: MutableList<MediaBrowserCompat.MediaItem>) {
                    page = items.map { it.description.title.toString() }
                }
            })
            waitFor("search page") { page != null }
            pages += page!!
        }
        println("search pages: $pages, next $extras")
        assertEquals(listOf(listOf("Bus Stories", "Night Bus Travel"), listOf("Bus Travel Guide Taiwan")), pages)

        val controller = MediaControllerCompat(app, browser.sessionToken)
        // The system's media session service hands a controller's command to the session; Robolectric
        // has none, so the command is dispatched to the session as it would.
        val session = service.mediaSession.mediaSession as android.media.session.MediaSession
        android.media.session.MediaSession::class.java.getDeclaredMethod("dispatchPlayFromMediaId",
            android.media.session.MediaSessionManager.RemoteUserInfo::class.java, String::class.java, Bundle::class.java)
            .apply { isAccessible = true }
            .invoke(session, android.media.session.MediaSessionManager.RemoteUserInfo(app.packageName, 0, android.os.Process.myUid()), "episode/p1/e1", null)
        org.robolectric.shadows.ShadowLog.stream = System.out
        waitFor("playback") {
 controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        val notification = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        println("playing: ${controller.playbackState}; notification ${notification.extras}")
    }
}
