/*
 * Holds a route's next arrival at a stop and turns it into a spoken sentence. The locale picks the
 * resources, and how far off the bus is picks the sentence.
 */
package arrival

import android.content.Context
import android.content.res.Configuration
import com.quatador.mobile.client.android.abu.bus.R
import estimation.Estimate
import java.util.Locale

/** When the next bus of route [routeName] reaches stop [stopName]; [estimate] null while unknown. */
data class StopArrival(val routeName: String, val stopName: String, val estimate: Estimate?)

/**
 * The arrival as the timer speaks it, in Taiwanese Mandarin for a [speaker] that speaks it, else in
 * the app's language; null while the estimate is unknown.
 */
fun StopArrival.speech(context: Context, speaker: Boolean): CharSequence? {
    val estimate = estimate ?: return null
    val resources = if (speaker) {
        // Copies the current configuration and swaps only the locale to Taiwan, so strings come
        // from the Taiwan resources while the other settings stay.
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale.TAIWAN) }).resources
    } else {
        context.resources
    }
    /**
     * Negative seconds speak the clock time, under 60 says arriving, and anything else speaks
     * whole minutes: 150 seconds gives 2, as integer division drops the rest.
     */
    return when {
        estimate.seconds < 0 -> resources.getString(R.string.speech_at_time, routeName, stopName, estimate.time)
        estimate.seconds < 60 -> resources.getString(R.string.speech_arriving, routeName, stopName)
        else -> resources.getString(R.string.speech_minutes, routeName, stopName, estimate.seconds / 60)
    }
}
