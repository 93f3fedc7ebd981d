/*
 * Helpers for activities and fragments, and the path analytics events take. A Yi13nEvent gathers
 * an optional site and string extras through many alias methods. yi13nSend or yi13nSendScreenView
 * then logs it and hands its LogParams to the SDK that analyticsSdk sets up. Dialog helpers skip
 * showing once the fragment manager's state is saved, and the toolbar helpers all end in setTitle
 * or the up arrow.
 */
package util

import android.content.Context
import android.os.Bundle
import androidx.annotation.DimenRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.quatador.mobile.client.android.abu.bus.R
import logging.AppLogger
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import config.CookieCallbacks
import java.util.Properties
import tracking.LogParams
import tracking.TrackingScreen
import tracking.YI13nApi

/**
 * getDimensionPixelSize gives the dimension in whole pixels, rounded.
 */
@DimenRes
fun dimenPx(@DimenRes id: Int, context: Context): Int = context.resources.getDimensionPixelSize(id)

/** Calls [onResult] with each result that a fragment sets under [requestKey] while [owner] is started. */
fun listenFragmentResult(fragmentManager: FragmentManager, requestKey: String, owner: LifecycleOwner, onResult: (Bundle) -> Unit) {
    // The listener is tied to owner's lifecycle, and a later listener under the same key replaces
    // it.
    fragmentManager.setFragmentResultListener(requestKey, owner) { _, bundle -> onResult(bundle) }
}

/** Shows the dialog unless the state is already saved, when showing it would throw. */
fun showSafely(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) {
    // When the state is saved, the dialog is dropped, not queued for later.
    if (!fragmentManager.isStateSaved) dialog.show(fragmentManager, tag)
}

fun showDialogSafely(activity: AppCompatActivity, dialog: DialogFragment, tag: String) =
    showSafely(dialog, activity.supportFragmentManager, tag)

/** A short message at the bottom of the screen, [bottomMargin] pixels above it or over [anchorView]; errors in red. */
fun AppCompatActivity.showSnackbar(text: String, isError: Boolean, bottomMargin: Int = 0, anchorView: android.view.View? = null) {
    val snackbar = snackbar(text, bottomMargin, Snackbar.LENGTH_SHORT)
    // Only errors get a tint; other messages keep the default background.
    if (isError) snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.error))
    // With an anchor, the snackbar sits above that view.
    anchorView?.let { snackbar.anchorView = it }
    snackbar.show()
}

/** A message at the bottom of the screen, as [showSnackbar] shows it. */
fun AppCompatActivity.showMessage(text: String, isError: Boolean) = showSnackbar(text, isError)

/** An analytics event or screen view: its site, its screen's site and its extras. */
class Yi13nEvent(private val name: String) {
    // Stays null unless site or screenSite is called; toString then prints site=null, and no site
    // pair is sent.
    private var site: YI13nApi? = null
    private val extras = Extras()

    /** The screen or section the event belongs to, under each name the screens set it by. */
    var event: tracking.TrackingEvent? = null
        set(value) {
            field = value
            // Only a non-null event writes the extra, so setting null clears the field but keeps
            // the earlier name in extras.
            if (value != null) extras["event"] = value.eventName
        }

    fun site(site: YI13nApi) {
        this.site = site
    }

    fun screenSite(site: YI13nApi) = site(site)

    fun setScreen(event: tracking.TrackingEvent) {
        this.event = event
    }

    // Each of these names does what setScreen does: it sets event, which stores its name under the
    // event extra, and the last call wins.
    fun screen(event: tracking.TrackingEvent) = setScreen(event)
    fun event(event: tracking.TrackingEvent) = setScreen(event)
    fun setSource(event: tracking.TrackingEvent) = setScreen(event)
    fun setPage(event: tracking.TrackingEvent) = setScreen(event)
    fun page(event: tracking.TrackingEvent) = setScreen(event)
    fun screenPage(event: tracking.TrackingEvent) = setScreen(event)
    fun setSpace(event: tracking.TrackingEvent) = setScreen(event)
    fun spaceId(event: tracking.TrackingEvent) = setScreen(event)
    fun setEventType(event: tracking.TrackingEvent) = setScreen(event)
    fun setTrackingEvent(event: tracking.TrackingEvent) = setScreen(event)
    fun trackEvent(event: tracking.TrackingEvent) = setScreen(event)
    fun sendEvent(event: tracking.TrackingEvent) = setScreen(event)
    fun setProduct(event: tracking.TrackingEvent) = setScreen(event)
    fun setSourceScreen(event: tracking.TrackingEvent) = setScreen(event)

    /** The screen the user came from. */
    fun source(screen: TrackingScreen) {
        // Stored as a plain extra, so a later extra under source overwrites it.
        extras["source"] = screen.screenName
    }

    // Runs block with the extras map as receiver, so a screen can call put and the alias methods
    // directly.
    fun extras(block: Extras.() -> Unit) = extras.block()

    override fun toString(): String = "$name site=${site?.siteName} $extras"

    /** An event's extras, under the names the screens add them by. */
    class Extras : LinkedHashMap<String, String>(), events.EventExtras {
        /**
         * As a LinkedHashMap, extras keep the order they were put in, and a repeated key keeps its
         * first place with the last value.
         */
        override fun put(param: tracking.EventParam, value: String) {
            putParam(param, value)
        }
        /**
         * These alias names all store the same plain key and value.
         */
        fun putExtra(key: String, value: String) = put(key, value)
        fun addExtra(key: String, value: String) = put(key, value)
        fun putCustom(key: String, value: String) = put(key, value)
        fun putCustomParam(key: String, value: String) = put(key, value)
        fun putParam(param: tracking.EventParam, value: String) = put(param.value(), value)
        fun putParam(param: tracking.LinkParam, value: String) = put(param.value(), value)
        fun putAction(action: tracking.TrackingAction, value: String) = put(action.label(), value)

        /**
         * Lets an extras block write param to value to store that pair.
         */
        infix fun tracking.LinkParam.to(value: String) = putParam(this, value)
    }

    /** The site and extras as the analytics SDK's event parameters. */
    fun logParams(): LogParams = LogParams().apply {
        // The site pair, if any, comes first, then every extra in insertion order.
        site?.let { addPair("site", it.siteName) }
        extras.forEach { (key, value) -> addPair(key, value) }
    }
}

/**
 * The app's analytics SDK, started with the app's first event. The setting bus.analytics.server
 * ("host:port/path") points its uploads at another server (the SDK's manual dev mode), and
 * bus.analytics.certificate names that server's certificate file, which its uploads then trust.
 */
fun analyticsSdk(): X9.YI13NApi = X9.PhoenixAccount.init(BaseApplication.instance, Properties().apply {
    setProperty("appspid", ANALYTICS_SPACE_ID)
    // The certificate property is read only inside this block, so it has no effect without the
    // server property.
    System.getProperty("bus.analytics.server")?.let {
        setProperty("devmode", CookieCallbacks.Environment.MANUAL.toString())
        setProperty("__overridable_yql_server", it)
        System.getProperty("bus.analytics.certificate")?.let { file -> setProperty("__overridable_yql_certificate", file) }
    }
})

private const val ANALYTICS_SPACE_ID = "1197806670"

/** Sends an analytics event to the app log and the analytics SDK. */
fun yi13nSend(name: String, build: Yi13nEvent.() -> Unit) {
    // build runs before logging, so the log line shows the final site and extras.
    val event = Yi13nEvent(name).apply(build)
    AppLogger.log("event $event")
    // The name labels the event both in the log and for the SDK, and the extras go as its
    // parameters.
    analyticsSdk().logEvent(name, event.logParams())
}

/**
 * Works like yi13nSend, but the screen's name names the event and it goes to the SDK as a screen
 * view.
 */
fun yi13nSendScreenView(screen: TrackingScreen, build: Yi13nEvent.() -> Unit) {
    val event = Yi13nEvent(screen.screenName).apply(build)
    AppLogger.log("screen $event")
    analyticsSdk().logScreenview(screen.screenName, event.logParams())
}

/**
 * Activity helpers; several of them are other names for setTitle or for turning on the up arrow.
 */
object ActivityUtil {
    /** A short message at the bottom of the screen. */
    fun showMessage(activity: AppCompatActivity, message: String) = activity.showSnackbar(message, false)

    /** The up arrow in the action bar. */
    fun setupHomeButton(activity: AppCompatActivity) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** The title in the action bar, or the window's title without one. */
    fun setTitle(activity: android.app.Activity, title: String) {
        // An activity that is not AppCompat, or that has no action bar, gets the window title
        // instead.
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        if (actionBar != null) actionBar.title = title else activity.title = title
    }

    /** The status bar in the app's dark primary colour, for screens drawn by Compose without a toolbar. */
    fun setupWindow(activity: android.app.Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.primary_dark)
    }

    /**
     * The layout's toolbar (id toolbar) as the action bar, with the title [titleRes] and the up arrow,
     * which closes the screen.
     */
    fun setupToolbar(activity: AppCompatActivity, titleRes: Int) {
        // With no view of that id, setSupportActionBar and the navigation listener are both
        // skipped. The title and up arrow then go to whatever action bar the activity already has.
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.let { activity.setSupportActionBar(it) }
        setTitle(activity, activity.getString(titleRes))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { activity.finish() }
    }

    // transit screens (railway, metro, bike)
    fun setToolbarTitle(activity: android.app.Activity, @androidx.annotation.StringRes title: Int) = setTitle(activity, activity.getString(title))

    fun setToolbarTitle(activity: android.app.Activity, title: String) = setTitle(activity, title)

    fun enableUp(activity: android.app.Activity) {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** Tells that the device's position can't be had, when the app may not read it. */
    fun showError(activity: android.app.Activity) {
        // The toast appears only while the permission is missing.
        if (!permission.LocationPermissions.hasLocationPermission(activity)) {
            android.widget.Toast.makeText(activity, com.quatador.mobile.client.android.abu.bus.R.string.location_unavailable, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks for the location permission unless the app has it; [onGranted] runs once it has it,
     * [onDenied] when the user refuses. Called before the screen starts.
     */
    fun requestLocationPermission(activity: androidx.activity.ComponentActivity, onDenied: () -> Unit, onGranted: () -> Unit) {
        // When the permission is already held, onGranted runs at once and nothing is registered.
        if (permission.LocationPermissions.hasLocationPermission(activity)) return onGranted()
        // Granting either fine or coarse counts, e.g. approximate location alone still calls
        // onGranted.
        activity.registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()) {
            if (it.values.any { granted -> granted }) onGranted() else onDenied()
        }.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * A refusal does nothing here; only a grant runs onGranted.
     */
    fun requestPermissions(activity: androidx.activity.ComponentActivity, onGranted: () -> Unit) = requestLocationPermission(activity, {}, onGranted)

    /**
     * Asks for the permission and runs nothing after either answer.
     */
    fun requestLocation(activity: androidx.activity.ComponentActivity) = requestLocationPermission(activity, {}, {})

    /** Runs [onStart] now, and [onReconnected] each time the network comes back while [activity] lives. */
    fun observe(activity: androidx.activity.ComponentActivity, onReconnected: () -> Unit, onStart: () -> Unit) {
        val manager = activity.getSystemService(android.net.ConnectivityManager::class.java)
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {
            // Only a loss followed by a new network counts as a reconnect. The first onAvailable
            // after registering reports the current network and does not call onReconnected.
            private var lost = false

            override fun onLost(network: android.net.Network) {
                lost = true
            }

            override fun onAvailable(network: android.net.Network) {
                // Network callbacks arrive off the main thread, so the handler is posted to the UI
                // thread.
                if (lost) activity.runOnUiThread(onReconnected)
                lost = false
            }
        }
        // The callback stays registered until the activity is destroyed, when the observer below
        // unregisters it.
        manager.registerDefaultNetworkCallback(callback)
        activity.lifecycle.addObserver(androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) manager.unregisterNetworkCallback(callback)
        })
        // onStart runs after registering, on the calling thread.
        onStart()
    }

    fun setActionBarTitle(activity: android.app.Activity, title: String) = setTitle(activity, title)

    /** The action bar's up button, which closes the screen. */
    fun setupActionBar(activity: AppCompatActivity) {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}

object ExternalLinkLauncher {
    /** Opens the link in the app that handles it; nothing happens when none does. */
    fun openUri(activity: android.app.Activity, uri: android.net.Uri) {
        link.IntentUtil.startActivitySafely(activity, android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
    }
}

/** Shows [dialog] under [tag] unless the screen's state is already saved. */
fun AppCompatActivity.showDialogFragment(dialog: DialogFragment, tag: String) = showDialogSafely(this, dialog, tag)

/** Calls [onResult] with each result set under [requestKey] while [owner] is started. */
fun FragmentManager.observeFragmentResult(requestKey: String, owner: LifecycleOwner, onResult: (Bundle) -> Unit) =
    listenFragmentResult(this, requestKey, owner, onResult)

/** Offers [text] to the apps that share, under the chooser's [title]. */
fun android.app.Activity.shareText(title: String, text: String) {
    // createChooser lets the user pick the app each time, even when one is set as the default.
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_TEXT, text)
    startActivity(android.content.Intent.createChooser(send, title))
}

/** The number with thousands separators, "-" without one. */
fun formatWithCommas(number: Int?): String = number?.let { java.text.NumberFormat.getIntegerInstance(java.util.Locale.US).format(it) } ?: "-"

/** This text with [color] from [start] to [end]. */
fun android.text.SpannableString.withColor(color: Int, start: Int, end: Int) = apply { utils.SpanUtils.setColor(this, color, start, end) }

/** This text [size] dp large from [start] to [end]. */
fun android.text.SpannableString.withTextSize(size: Int, start: Int, end: Int) = apply { utils.SpanUtils.setAbsoluteSize(this, size, start, end) }
