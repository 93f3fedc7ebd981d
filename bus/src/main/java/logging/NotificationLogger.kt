/*
 * Prefixes the shown notification's title, so the line waits in AppLogger's buffer until it
 * starts.
 */
package logging

/** Records each notification that the app shows, in the app log. */
object NotificationLogger {
    @JvmStatic
    fun log(title: String) = AppLogger.log("notification shown: $title")
}
