package com.valsatec.android.podcast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import com.valsatec.android.podcast.service.media.server.PodcastService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sdk.AppConfig
import transit.server.TransitServer

/** The host's part for the podcast tests: the settings, and the podcast service bound for media browsers. */
object PodcastHost {
    private var controller: ServiceController<PodcastService>? = null

    fun start(app: Application, server: TransitServer): PodcastService {
        System.setProperty("podcast.api.base", server.start() + "/podcast.example/api")
        AppConfig.init(app, "BusApp")
        val service = Robolectric.buildService(PodcastService::class.java).create().also { controller = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PodcastService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        return service
    }

    /** Ends the service (its player and polling stop, so nothing of it runs into later tests) and the stand-in. */
    fun stop(server: TransitServer) {
        controller?.destroy()
        controller = null
        System.clearProperty("podcast.api.base")
        server.stop()
    }

    /** Robolectric has no media session service: a controller's play command, delivered to the session as it would. */
    fun play(service: PodcastService, mediaId: String) {
        MediaSession::class.java.getDeclaredMethod("dispatchPlayFromMediaId", RemoteUserInfo::class.java, String::class.java, Bundle::class.java)
            .apply { isAccessible = true }
            .invoke(service.mediaSession.mediaSession, RemoteUserInfo(service.packageName, 0, Process.myUid()), mediaId, null)
    }
}
