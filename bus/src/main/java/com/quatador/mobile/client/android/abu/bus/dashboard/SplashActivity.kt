/*
 * Forwards the launch to another screen and finishes at once. The link's host picks the screen,
 * and all of the launch intent's extras are copied onto the new intent.
 */
package com.quatador.mobile.client.android.abu.bus.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity

/**
 * Launcher. Opens the screen that the deep link in the intent data names, with the extras it was
 * given, and with no link (or one it does not know) the route search that
 * [RouteSearchComposeActivity.createIntent] picks. It has no screen of its own.
 */
class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(screenIntent(intent.data).apply {
            intent.extras?.let { putExtras(it) }
        })
        // Calling finish right after startActivity keeps this activity out of the back stack.
        finish()
    }

    /**
     * "<scheme>://loyaltyPlant[/page][?showInfo=true]" (LoyaltyPlantProgramActivity.getDeepLink)
     * opens the loyalty program, which reads the page from the link.
     */
    private fun screenIntent(link: Uri?): Intent {
        val host = link?.host
        return when {
            // Host matching ignores case. A null link or host gives false here, so those launches
            // fall through to route search.
            host.equals("loyaltyPlant", ignoreCase = true) ->
                LoyaltyPlantProgramActivity.createIntent(this, link)

            else -> RouteSearchComposeActivity.createIntent(this)
        }
    }
}
