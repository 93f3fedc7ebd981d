/*
 * Gathers activity helpers: colouring the system bars, opening the app's settings page, asking
 * again for a permission, routing dialog results and building bottom messages. Every snackbar here
 * is made by snackbar, which attaches it to the content view and sets its bottom margin.
 * showMessageBar and showSnackbar then style it, add actions and callbacks, and show it.
 */
package util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.quatador.mobile.client.android.abu.bus.R
import helper.PermissionHelper
import logging.AppLogger

/** The status bar in the app's dark primary colour. */
fun Activity.setupStatusBar() {
    window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
}

/** The navigation bar in the app's dark primary colour. */
fun Activity.setupSystemBars() {
    window.navigationBarColor = ContextCompat.getColor(this, R.color.primary_dark)
}

/** The app's page in the system settings, where its permissions are changed. */
fun Activity.openAppSettings() {
    // Uri.fromParts builds a package-scheme address from this app's package name, which the
    // settings screen uses to open this app's page.
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
}

/**
 * Says that a permission is needed, shown [long] or short, with an "Allow" that runs [action], or
 * without one asks for the location again under [requestCode].
 */
fun Activity.showPermissionSnackbar(message: String, long: Boolean, requestCode: Int, action: (() -> Unit)?) {
    // When action is given, action?.invoke() yields Unit rather than null, so the permission
    // request runs only when action is null.
    Snackbar.make(findViewById(android.R.id.content), message, if (long) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)
        .setAction(R.string.location_permission_allow) { action?.invoke() ?: PermissionHelper.request(this, requestCode, null) }
        .show()
}

/** The key under which a dialog's result says it was cancelled. */
const val RESULT_CANCELLED = "result_cancelled"

/** Hears the results set under [requestKey] while [owner] is started: [onCancel] the cancelled ones, [onResult] the others. */
fun registerResultListener(
    fragmentManager: FragmentManager,
    requestKey: String,
    owner: LifecycleOwner,
    onResult: (Bundle) -> Unit,
    onCancel: (Bundle) -> Unit,
) = listenFragmentResult(fragmentManager, requestKey, owner) { if (it.getBoolean(RESULT_CANCELLED)) onCancel(it) else onResult(it) }

/** Readies analytics for the screen: here, notes in the app log that it opened. */
fun initAnalytics(activity: Activity) = AppLogger.log("analytics ${activity.javaClass.simpleName}")

/**
 * Copies into a new ArrayList, so later changes to either list do not affect the other.
 */
fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList(this)

/** Hears a snackbar close. */
interface OnDismissListener {
    fun onDismiss()
}

/** Where a snackbar sits: over [view], or [offset] pixels above the bottom. */
data class SnackbarAnchor(val view: View?, val offset: Int)

enum class MessageType { Info, Error }

/** A message at the bottom with its [icon]; errors in red. */
fun AppCompatActivity.showMessageBar(text: String, type: MessageType, @DrawableRes icon: Int, anchor: SnackbarAnchor) {
    // Long duration, with the anchor's offset used as the bottom margin.
    val snackbar = snackbar(text, anchor.offset, Snackbar.LENGTH_LONG)
    if (type == MessageType.Error) snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.error))
    // The icon goes at the start of the message text; if the text view is not found, no icon is
    // shown.
    snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        ?.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    // With an anchor view, the snackbar is placed above that view.
    anchor.view?.let { snackbar.anchorView = it }
    snackbar.show()
}

/**
 * A short message [size] pixels above the bottom, [islands] (floating) or across the screen, with
 * an "OK" that runs [action] when given; [dismissListener] hears it close.
 */
fun AppCompatActivity.showSnackbar(text: String, islands: Boolean, size: Int, action: (() -> Unit)?, dismissListener: OnDismissListener?) {
    val snackbar = snackbar(text, size, Snackbar.LENGTH_SHORT)
    if (islands) {
        (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // The islands style gives 16 dp side margins, e.g. 42 pixels each at density 2.625, so
            // the bar floats off the screen edges.
            val side = DensityUtil.dpToPx(16, this)
            it.leftMargin = side
            it.rightMargin = side
        }
    }
    // Snackbar's action also closes the bar, so OK both runs action and dismisses it.
    action?.let { snackbar.setAction(android.R.string.ok) { it() } }
    dismissListener?.let {
        snackbar.addCallback(object : Snackbar.Callback() {
            // Called for every way the bar closes, since the event is not looked at.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) = it.onDismiss()
        })
    }
    snackbar.show()
}

/** A message [bottomMargin] pixels above the bottom of the screen, not shown yet. */
fun AppCompatActivity.snackbar(text: String, bottomMargin: Int, length: Int): Snackbar =
    Snackbar.make(findViewById(android.R.id.content), text, length).also { snackbar ->
        (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.bottomMargin = bottomMargin
            // The changed parameters are set back so the view takes on the new margin.
            snackbar.view.layoutParams = it
        }
    }
