/*
 * Keeps the analytics host string id as a compile-time constant for its callers.
 */
package resources

import com.quatador.mobile.client.android.abu.bus.R

/** The analytics SDK's host setting (empty: the SDK picks its endpoint from its config). */
object StringIds {
    const val yqlHost = R.string.yi13n_yql_host
}
