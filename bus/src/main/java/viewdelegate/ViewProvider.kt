package viewdelegate

import android.app.Activity
import android.view.View

/** The activity's view of that id, looked up on first use. */
@Suppress("UNCHECKED_CAST")
fun <T> Activity.viewProvider(id: Int): Lazy<T> = lazy { findViewById<View>(id) as T }
