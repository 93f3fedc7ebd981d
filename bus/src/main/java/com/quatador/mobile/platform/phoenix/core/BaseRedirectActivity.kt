/*
 * Subclasses turn the incoming intent into the redirect through resolveIntent. onCreate picks
 * which screen class receives it, starts that screen and finishes at once, so this activity never
 * stays on screen.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the sign-in server's redirect (the app's redirect URI, see the manifest) and hands it
 * back to the sign-in page that is waiting for it, which ends with it as its result.
 */
abstract class BaseRedirectActivity : Activity() {
    abstract fun resolveIntent(intent: Intent): Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val redirect = resolveIntent(intent)
        // partner auth: the web screen that followed the redirect, else the sign-in page
        val screen = redirect.getStringExtra(BaseWebActivity.REDIRECT_FROM)
                ?.let { runCatching { Class.forName(it) }.getOrNull() }
                ?.takeIf { BaseWebActivity::class.java.isAssignableFrom(it) } ?: AuthWebViewActivity::class.java
        // The copy keeps the redirect's data and extras; CLEAR_TOP with SINGLE_TOP closes the
        // screens above the waiting instance and delivers the redirect to its onNewIntent instead
        // of creating a new one.
        startActivity(Intent(redirect).setClass(this, screen)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
