/*
 * Shows one-time feature tips and keeps, in a private preferences file, which features have been
 * seen and at most one deferred tip; [trigger] either shows a tip at once or stores it as pending,
 * and [showPending] shows the stored tip later.
 */
package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.quatador.mobile.client.android.abu.bus.passby.DefaultSourceProvider
import features.Feature
import logging.AppLogger

/**
 * Shows each feature's tip once, the first time the feature is used; a tip triggered while the
 * screen cannot show it waits, and shows at the next [showPending].
 */
class DialogManager(private val activity: FragmentActivity) {
    private val preferences get() = activity.getSharedPreferences("feature_tips", Context.MODE_PRIVATE)

    fun trigger(activity: FragmentActivity, feature: Feature, source: DefaultSourceProvider) {
        if (preferences.getBoolean(feature.name, false)) return
        AppLogger.log("tip ${feature.name} from ${source.source}")
        // Once the fragment manager has saved its state, the tip is only stored; a later trigger
        // overwrites an earlier pending tip.
        if (activity.supportFragmentManager.isStateSaved) {
            preferences.edit().putString(KEY_PENDING, feature.name).apply()
        } else {
            show(activity, feature)
        }
    }

    fun showPending() {
        val pending = preferences.getString(KEY_PENDING, null) ?: return
        // The key is removed before showing, so a pending tip is shown at most once.
        preferences.edit().remove(KEY_PENDING).apply()
        show(activity, Feature.valueOf(pending))
    }

    private fun show(activity: FragmentActivity, feature: Feature) {
        // The feature is marked seen before the dialog appears, so closing the dialog any way
        // still keeps the tip from showing again.
        preferences.edit().putBoolean(feature.name, true).apply()
        AlertDialog.Builder(activity).setMessage(feature.tip).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        private const val KEY_PENDING = "pending"
    }
}
