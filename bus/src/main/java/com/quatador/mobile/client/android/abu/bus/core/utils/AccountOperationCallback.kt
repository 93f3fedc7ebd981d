/*
 * Sets FLAG_SECURE on the given window, and must be applied to each screen whose window needs it.
 */
package com.quatador.mobile.client.android.abu.bus.core.utils

import android.view.Window
import android.view.WindowManager

/** Keeps the account's details on a screen out of screenshots and the recent apps' previews. */
object AccountOperationCallback {
    fun applyTo(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
