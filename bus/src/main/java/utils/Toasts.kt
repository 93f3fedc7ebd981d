/*
 * Shows transient messages as Snackbars on the activity's content view. The full showToast sets
 * the duration, anchor, bottom margin, icon and dismiss callback, in that order, before show. The
 * string-resource overload resolves the text and uses every default.
 */
package utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/** Told when a message shown by [showToast] has gone. */
interface ToastDismissCallback {
    fun onDismiss()
}

/**
 * A message at the bottom of the screen, [marginBottom] pixels above it, with an optional icon;
 * above [anchorView] when given.
 */
fun Activity.showToast(
    text: String,
    isLong: Boolean = false,
    marginBottom: Int = 0,
    icon: Drawable? = null,
    dismissCallback: ToastDismissCallback? = null,
    anchorView: View? = null
) {
    val snackbar = Snackbar.make(findViewById(android.R.id.content), text, if (isLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)
    snackbar.anchorView = anchorView
    (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.bottomMargin = marginBottom
        snackbar.view.layoutParams = it
    }
    // The icon is placed before the message text at its intrinsic size.
    icon?.let { snackbar.view.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)
        .setCompoundDrawablesWithIntrinsicBounds(it, null, null, null) }
    dismissCallback?.let {
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            // Runs for every way the bar goes, whether swiped, timed out or replaced. The event
            // code is ignored.
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) = it.onDismiss()
        })
    }
    snackbar.show()
}

fun Activity.showToast(@StringRes text: Int) = showToast(getString(text))
