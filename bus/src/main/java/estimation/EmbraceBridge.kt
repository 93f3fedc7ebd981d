/*
 * Formats an estimate for stop rows: abbreviated estimates of a minute or more become whole
 * minutes, e.g. 150 seconds gives 2'; all others go through estimateText.
 */
package estimation

import android.content.Context
import stoplist.estimateText

object EmbraceBridge {
    /** An estimate as the stop rows show it; [abbreviated], minutes as N' alone. */
    fun formatEstimation(estimate: Estimate, context: Context, abbreviated: Boolean): CharSequence =
        if (abbreviated && estimate.seconds >= 60) "${estimate.seconds / 60}'" else estimateText(context, estimate)
}
