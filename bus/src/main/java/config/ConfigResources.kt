/*
 * Gives the config SDK's opt-in screen the app's layout and view ids, and the SDK's ConfigManager
 * for a context.
 */
package config

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.R
import com.yahoo.android.yconfig.internal.ConfigManager

/** The config SDK's opt-in screen layout and views, pointing at the app's R. */
object Layouts {
    const val optInActivity = R.layout.yconfig_opt_in
}

object Ids {
    const val experimentList = R.id.yconfig_experiment_list
    const val applyButton = R.id.yconfig_apply
    const val closeButton = R.id.yconfig_close
}

/** Finds the config SDK's manager for the opt-in screen. */
object ComponentLocator {
    @JvmStatic
    fun getComponent(context: Context): Any = ConfigManager.getInstance(context)
}
