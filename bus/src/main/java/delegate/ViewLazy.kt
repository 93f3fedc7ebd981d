package delegate

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/** The activity's view with this id, looked up on first use (after setContentView). */
fun <T : View> Activity.viewLazy(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
