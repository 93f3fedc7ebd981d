package com.valsatec.android.podcast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import com.valsatec.android.podcast.service.media.server.PodcastService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sdk.AppConfig
import java.lang.reflect.Proxy
import transit.server.TransitServer

/**
 * The host's part for the podcast tests: the settings, the podcast service bound for media browsers,
 * and the play commands of its session's controllers handed on to the session.
 */
object PodcastHost {
    /**
     * Held between start and stop so stop destroys the very service start created; null when no
     * service is running.
     */
    private var controller: ServiceController<PodcastService>? = null

    fun start(app: Application, server: TransitServer): PodcastService {
        System.setProperty("podcast.api.base", server.start() + "/podcast.example/api")
        AppConfig.init(app, "BusApp")
        val service = Robolectric.buildService(PodcastService::class.java).create().also { controller = it }.get()
        // Done before the binder is registered for binding, so no browser can connect before the
        // token's binder is the proxy.
        handOnPlayCommands(service.mediaSession.mediaSession as MediaSession)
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

    /**
     * Robolectric has no media session service, and the controllers' commands reach none: the session's
     * token gets a controller binder that hands a play command on to the session's callback, with the
     * caller's package, as that service does; the other commands go where they went.
     */
    private fun handOnPlayCommands(session: MediaSession) {
        // Reads the session's private callback stub by reflection; play commands are handed
        // straight to it.
        val callback = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session) as ISessionCallback
        val token = session.sessionToken
        val binder = token.binder
        val commands = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, method, args ->
            if (method.name == "playFromMediaId") {
                // Pid and uid are this process's own; args carry the caller's package, the media
                // id and the extras, in that order.
                callback.onPlayFromMediaId(args[0] as String, Process.myPid(), Process.myUid(), args[1] as String, args[2] as Bundle?)
            } else {
                // orEmpty covers methods with no parameters, for which a dynamic proxy receives
                // null args.
                method.invoke(binder, *args.orEmpty())
            }
        }
        // Swaps the token's private binder for the proxy, so controllers built from this token
        // afterwards send their commands through it.
        MediaSession.Token::class.java.getDeclaredField("mBinder").apply { isAccessible = true }.set(token, commands)
    }
}
