/*
 * Formats counts with the grouping separators of the first locale in the app's configuration.
 */
package n8

import android.content.Context
import java.text.NumberFormat

object NumberFormatter {
    /** The count with the grouping of the app's locale, e.g. 12,040. */
    fun format(context: Context, count: Int): String =
        NumberFormat.getIntegerInstance(context.resources.configuration.locales[0]).format(count.toLong())
}
