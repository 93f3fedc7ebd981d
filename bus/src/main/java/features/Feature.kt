/*
 * Each feature carries the string resource id of its tip.
 */
package features

import com.quatador.mobile.client.android.abu.bus.R

/** A feature whose tip is shown once, the first time it is used. */
enum class Feature(val tip: Int) {
    PassBy(R.string.passby_tip),
}
