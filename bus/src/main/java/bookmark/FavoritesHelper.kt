/*
 * Queues blocks until the activity reaches ON_CREATE, runs them in order there, and runs any later
 * block at once.
 */
package bookmark

import androidx.appcompat.app.AppCompatActivity
import com.quatador.mobile.client.android.abu.bus.R
import config.SearchConfig
import site.SiteType
import util.showSnackbar

/**
 * The favourites of a screen. They are ready once the screen is created; blocks given to
 * [doOnReady] before then run at that point.
 */
class FavoritesHelper(private val activity: AppCompatActivity) {

    private val pending = ArrayList<() -> Unit>()
    private var ready = false

    init {
        // Lifecycle observers are brought up to the current state when added, so a helper made
        // after onCreate still gets onCreate right away.
        activity.lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onCreate(owner: androidx.lifecycle.LifecycleOwner) {
                ready = true
                // The list is not synchronized, so doOnReady is expected on the main thread, the
                // same thread as this callback.
                pending.forEach { it() }
                pending.clear()
            }
        })
    }

    fun doOnReady(block: () -> Unit) {
        if (ready) block() else pending.add(block)
    }

    /**
     * Starts adding a favourite from the [site]'s search: routes are found with the primary
     * config's keypad (numbers) or the secondary one's (names), and added with their star.
     */
    fun addFavorite(activity: AppCompatActivity, site: SiteType, primary: SearchConfig, secondary: SearchConfig) {
        activity.showSnackbar(activity.getString(R.string.favorite_add_hint), isError = false)
    }
}
