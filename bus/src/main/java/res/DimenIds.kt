/*
 * Gives the bus id views' and place picker's dimension ids their own names.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Dimension ids that the code reads through this name; each points at the app's R. */
object DimenIds {
    const val busIdArrowHeight = R.dimen.bus_id_arrow_height
    const val busIdBottomInset = R.dimen.bus_id_bottom_inset
    const val place_picker_peek_height = R.dimen.place_picker_peek_height
}
