/*
 * Models where a web page's link leads as a sealed set of targets, and starts activities for them.
 * Being sealed, a when over LinkTarget covers all five kinds without an else branch.
 */
package link

import android.app.Activity
import android.content.Intent

/** Where a link that a web page opens leads. */
sealed class LinkTarget

/** An "intent:" link: the intent it describes. */
class IntentTarget(val intent: Intent) : LinkTarget()

/** A link to one of the app's own screens: the intent that opens it. */
class ActivityTarget(val intent: Intent, val url: String) : LinkTarget()

/** A page of the user's account. */
class AccountTarget(val url: String) : LinkTarget()

/** A link for another app (mail, phone, store, ...); [isExternal] when it must leave the app. */
class ExternalTarget(val url: String, val isExternal: Boolean) : LinkTarget()

/** A plain web page. */
object UnknownTarget : LinkTarget()

/** What the browser did with a link: opened it elsewhere, replaced it, or let the page load it. */
enum class UrlResult { Redirect, Override, Default }

/**
 * Both launch methods throw ActivityNotFoundException when no app handles the intent, whereas
 * startActivitySafely catches it.
 */
object IntentUtil {
    fun launch(target: IntentTarget, activity: Activity) = launch(target.intent, activity)

    fun launch(intent: Intent, activity: Activity) = activity.startActivity(intent)

    /** Starts the activity; without an app for the intent nothing happens. */
    fun startActivitySafely(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // The log line includes the intent's toString.
            logging.AppLogger.log("no app for $intent")
        }
    }
}
