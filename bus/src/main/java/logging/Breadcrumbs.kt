/*
 * Ties each severity to its android.util.Log priority, so lines can be both compared and printed.
 */
package logging

import android.util.Log

/** The severities of the push log's lines (NavGraph). */
object Breadcrumbs {
    enum class Severity(val priority: Int) {
        INFO(Log.INFO),
        ERROR(Log.ERROR)
    }
}
