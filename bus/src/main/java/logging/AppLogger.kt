/*
 * Buffers log lines until start is called, then writes them out in order at info level and logs
 * every later line directly. setup must come first, because it sets the tag from the application.
 */
package logging

import android.util.Log
import com.quatador.mobile.client.android.abu.bus.BaseApplication

/**
 * App-wide log. After [setup] lines are kept in memory; [start] writes them out and every later
 * line goes straight to the system log, tagged with the app's name.
 */
object AppLogger {

    private var tag = "App"
    private var started = false
    private val pending = ArrayList<String>()

    @JvmStatic
    fun setup(application: BaseApplication) {
        tag = application.appName()
        // Calling setup again goes back to buffering and drops any lines not yet written.
        started = false
        pending.clear()
    }

    @JvmStatic
    fun start() {
        started = true
        pending.forEach { Log.i(tag, it) }
        // Clearing after writing keeps a second start from writing the same lines twice.
        pending.clear()
    }

    @JvmStatic
    fun log(message: String) {
        if (started) Log.i(tag, message) else pending.add(message)
    }
}
