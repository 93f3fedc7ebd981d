/*
 * Small Activity extensions for the toolbar, ads and bottom messages, each delegating to an
 * existing helper: ActivityUtil for the title and showToast for the message.
 */
package ext

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.R
import util.ActivityUtil
import utils.ToastDismissCallback
import utils.showToast

/** The title in the toolbar. */
fun AppCompatActivity.setToolbarTitle(@StringRes title: Int) = ActivityUtil.setTitle(this, getString(title))

/** Shows the up arrow in the toolbar; it goes back as the back key does. */
@Suppress("DEPRECATION")
fun AppCompatActivity.setupToolbar() {
    // Both steps tolerate a missing action bar or toolbar, because the safe calls skip them rather
    // than throw.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    // The navigation click calls onBackPressed, so the up arrow behaves exactly like the back key,
    // including any override of it in the activity.
    findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { onBackPressed() }
}

/** Loads the ads that the screen's [BaseActivity.createConfig] sets out; this build has no ad service, so none loads. */
fun BaseActivity.loadDefault() {
}

/**
 * A message at the bottom of the screen, long when [showDuration] is set, [bottomOffset] pixels up
 * and above [anchorView] when given; [dismissListener] is told when it has gone.
 */
fun Activity.showSnackbar(
    text: String,
    showDuration: Boolean,
    bottomOffset: Int = 0,
    anchorView: View? = null,
    dismissListener: ToastDismissCallback? = null
) = showToast(text, showDuration, marginBottom = bottomOffset, dismissCallback = dismissListener, anchorView = anchorView)
