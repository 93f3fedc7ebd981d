/*
 * Shows the update list from a NavGraph view model, opens links in an external browser, and sends
 * a screen-view event on each resume.
 */
package com.quatador.mobile.client.android.abu.bus.settings.updatenotification

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import utils.Analytics
import utils.BrowserUtils
import tracking.TrackingEvent
import tracking.TrackingScreen
import notifications.NavGraph
import notifications.UpdatesScreen
import base.BaseActivity

class NotificationCenterActivity : BaseActivity() {
    /**
     * Created through viewModels(), so it is scoped to this activity and survives configuration
     * changes.
     */
    private val viewModel: NavGraph by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            UpdatesScreen(
                updates = viewModel.updates().collectAsStateWithLifecycle(emptyList()),
                openBrowser = { url ->
                    BrowserUtils.openExternalBrowserSafely(this, url)
                }
            )
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to this screen counts as a new view.
        Analytics.yi13nSendScreenView(TrackingScreen.Updates) {
            sendEvent(TrackingEvent.Updates)
        }
    }
}
