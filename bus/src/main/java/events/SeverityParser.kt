/*
 * Helpers the favourites screen uses to reload its model and to act on each model update at most
 * once.
 */
package events

import android.app.Activity
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesViewModel

/** How the favourites screen answers its model's errors and updates. */
object SeverityParser {
    fun retry(viewModel: FavoritesViewModel) = viewModel.load()

    /**
     * Acts on [update] once: [onHandled] gets false the first time and true when the update was
     * already handled (a screen recreated gets the last update again).
     */
    fun handleEvent(activity: Activity, update: FavoritesViewModel.Update, viewModel: FavoritesViewModel, onHandled: (Boolean) -> Unit) {
        if (activity.isFinishing) return
        // The old flag is read before it is set, so the first caller gets false and every later
        // one true; a finishing activity returns early and leaves the flag untouched.
        val cancelled = update.handled
        update.handled = true
        onHandled(cancelled)
    }
}
