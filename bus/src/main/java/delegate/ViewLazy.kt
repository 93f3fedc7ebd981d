/*
 * Looks up activity views lazily: [viewLazy] is a plain unsynchronized lazy meant for main-thread
 * use, and [ViewLazyProperty] is a delegate that finds the view once and caches it, but refuses
 * every read once its weakly held activity has been collected.
 */
package delegate

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/** The activity's view with this id, looked up on first use (after setContentView). */
fun <T : View> Activity.viewLazy(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

/** The activity whose views a [ViewLazyProperty] looks up, held weakly. */
class ActivityProvider(activity: Activity) {
    private val ref = java.lang.ref.WeakReference(activity)

    fun get(): Activity? = ref.get()
}

/** A view looked up by [find] on first use and kept while its activity lives. */
class ViewLazyProperty<T : View>(private val provider: ActivityProvider, private val find: () -> T) :
    kotlin.properties.ReadOnlyProperty<Any?, T> {
    private var view: T? = null

    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T {
        // Throws IllegalStateException once the activity has been collected, even when a view is
        // already cached.
        checkNotNull(provider.get()) { "the activity of ${property.name} is gone" }
        return view ?: find().also { view = it }
    }
}
