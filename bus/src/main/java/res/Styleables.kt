/*
 * Holds the ExpandableTextView attribute array and the indexes of its four attributes, for reading
 * a TypedArray after obtainStyledAttributes with that array.
 */
package res

import com.quatador.mobile.client.android.abu.bus.R

/** Styleable attributes that the podcast views read through this name; each points at the app's R. */
object Styleables {
    @JvmField
    val ExpandableTextView: IntArray = R.styleable.ExpandableTextView
    const val ExpandableTextView_readMoreTextColor = R.styleable.ExpandableTextView_readMoreTextColor
    const val ExpandableTextView_readMoreSmall = R.styleable.ExpandableTextView_readMoreSmall
    const val ExpandableTextView_readMoreText = R.styleable.ExpandableTextView_readMoreText
    const val ExpandableTextView_collapseMaxLines = R.styleable.ExpandableTextView_collapseMaxLines
}
