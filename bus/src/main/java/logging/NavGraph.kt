/*
 * Filters lines by severity. ERROR is the threshold until configure sets another one, and lines
 * that pass are printed at their severity's priority.
 */
package logging

import android.content.Context
import android.util.Log

/** The account library's push log: lines below the severity it was configured with are dropped. */
object NavGraph {
    private var minimum = Breadcrumbs.Severity.ERROR

    @JvmStatic
    fun configure(context: Context, severity: Breadcrumbs.Severity) {
        minimum = severity
    }

    @JvmStatic
    fun log(severity: Breadcrumbs.Severity, tag: String, message: String) {
        // Enums compare by declaration order. With minimum INFO both severities pass; with ERROR
        // only ERROR does.
        if (severity >= minimum) Log.println(severity.priority, tag, message)
    }
}
