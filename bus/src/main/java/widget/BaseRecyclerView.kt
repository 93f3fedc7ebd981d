/*
 * Forwards each of RecyclerView's three constructors unchanged, so that subclasses can be built in
 * code or inflated from layout XML, with or without a default style attribute.
 */
package widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** Base of the app's lists. */
open class BaseRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
