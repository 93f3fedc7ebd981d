/*
 * Gives the favourites edit pages' slide animations names of their own.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Animation ids of the favourites screen's edit pages; each points at the app's R. */
object Breadcrumbs {
    const val slide_in = R.anim.slide_in
    const val slide_out = R.anim.slide_out
}
