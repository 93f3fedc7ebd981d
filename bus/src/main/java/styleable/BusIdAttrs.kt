/*
 * Re-exports the BusIdView styleable from R. The array is what a view passes to
 * obtainStyledAttributes, and each constant is an index into the TypedArray that call returns.
 */
package styleable

import com.quatador.mobile.client.android.abu.bus.R

/** The attributes of BusIdView; each points at the app's R. */
object BusIdAttrs {
    /**
     * JvmField makes the array a plain static field for Java callers.
     */
    @JvmField
    val BusIdView: IntArray = R.styleable.BusIdView
    const val cornerRadiusTopLeft = R.styleable.BusIdView_cornerRadiusTopLeft
    const val cornerRadiusTopRight = R.styleable.BusIdView_cornerRadiusTopRight
    const val cornerRadiusBottomLeft = R.styleable.BusIdView_cornerRadiusBottomLeft
    const val cornerRadiusBottomRight = R.styleable.BusIdView_cornerRadiusBottomRight
    const val fillColor = R.styleable.BusIdView_fillColor
    const val shapeType = R.styleable.BusIdView_shapeType
    const val useShadow = R.styleable.BusIdView_useShadow
}
