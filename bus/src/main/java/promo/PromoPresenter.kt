/*
 * Presents promotions for an activity. doWhenIdle defers work until the current thread's message
 * queue runs empty. show starts the promotion screen for the first pending promotion found in two
 * managers.
 */
package promo

import android.app.Activity
import android.os.Looper
import com.quatador.mobile.client.android.abu.bus.route.PromoteActivity
import placement.PromoPage
import promotion.PromotionManager

/** Shows a screen's pending promotions, and runs its other prompts when the screen is idle. */
class PromoPresenter(private val activity: Activity) {

    /** Runs [action] once the main thread has no more messages to handle. */
    fun doWhenIdle(action: () -> Unit) {
        // Uses the calling thread's queue, so it must be called on a thread that has a looper.
        Looper.myQueue().addIdleHandler {
            // Checked when the queue goes idle, not when the action was scheduled, so an activity
            // that started finishing in between skips the action.
            if (!activity.isFinishing) {
                action()
            }
            // Returning false removes the handler, so the action runs at most once.
            false
        }
    }

    /** Opens the first pending promotion of [primary], else of [secondary], on [page]. */
    fun show(activity: Activity, page: PromoPage, primary: PromotionManager, secondary: PromotionManager) {
        // The primary wins when both have one; when neither has one, nothing is shown. Each
        // getPendingPromotion call can block while that manager's promotions load.
        val promotion = primary.getPendingPromotion() ?: secondary.getPendingPromotion() ?: return
        PromoteActivity.start(
            activity,
            promotion.getTitle(),
            promotion.getDescription(),
            promotion.getButtonText(),
            activity.getString(android.R.string.cancel),
            promotion.getLinkUrl()
        )
    }
}
