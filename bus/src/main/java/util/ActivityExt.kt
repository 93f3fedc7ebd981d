package util

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.quatador.mobile.client.android.abu.bus.R
import logging.AppLogger
import tracking.TrackingScreen
import tracking.YI13nApi

@DimenRes
fun dimenPx(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

/** Calls [onResult] with each result that a fragment sets under [requestKey] while [owner] is started. */
fun listenFragmentResult(fragmentManager: FragmentManager, requestKey: String, owner: LifecycleOwner, onResult: (Bundle) -> Unit) {
    fragmentManager.setFragmentResultListener(requestKey, owner) { _, bundle -> onResult(bundle) }
}

/** Shows the dialog unless the state is already saved, when showing it would throw. */
fun showSafely(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) {
    if (!fragmentManager.isStateSaved) dialog.show(fragmentManager, tag)
}

fun showDialogSafely(activity: AppCompatActivity, dialog: DialogFragment, tag: String) =
    showSafely(dialog, activity.supportFragmentManager, tag)

/** A short message at the bottom of the screen, [bottomMargin] pixels above it; errors in red. */
fun AppCompatActivity.showSnackbar(text: String, isError: Boolean, bottomMargin: Int = 0) {
    val snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT)
    if (isError) snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.error))
    (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.bottomMargin = bottomMargin
        snackbar.view.layoutParams = it
    }
    snackbar.show()
}

/** An analytics event or screen view: its site, its screen's site and its extras. */
class Yi13nEvent(private val name: String) {
    private var site: YI13nApi? = null
    private val extras = LinkedHashMap<String, String>()

    fun site(site: YI13nApi) {
        this.site = site
    }

    fun screenSite(site: YI13nApi) = site(site)

    fun setScreen(event: tracking.TrackingEvent) {
        extras["event"] = event.eventName
    }

    fun screen(event: tracking.TrackingEvent) = setScreen(event)

    fun extras(block: MutableMap<String, String>.() -> Unit) = extras.block()

    override fun toString(): String = "$name site=${site?.siteName} $extras"
}

/** Sends an analytics event; it goes to the app log. */
fun yi13nSend(name: String, build: Yi13nEvent.() -> Unit) = AppLogger.log("event " + Yi13nEvent(name).apply(build))

fun yi13nSendScreenView(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) =
    AppLogger.log("screen " + Yi13nEvent(screen.screenName).apply(build))

object ActivityUtil {
    /** The title in the action bar, or the window's title without one. */
    fun setTitle(activity: android.app.Activity, title: String) {
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        if (actionBar != null) actionBar.title = title else activity.title = title
    }
}

object ExternalLinkLauncher {
    /** Opens the link in the app that handles it; nothing happens when none does. */
    fun openUri(activity: android.app.Activity, uri: android.net.Uri) {
        try {
            activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
        } catch (e: android.content.ActivityNotFoundException) {
            AppLogger.log("no app for $uri")
        }
    }
}
