/*
 * Makes the given toolbar the activity's action bar with an up arrow that finishes the activity; a
 * null toolbar leaves everything unchanged.
 */
package ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/** A screen's own toolbar as its action bar, whose up arrow closes the screen. */
object ToolbarHelper {
    fun setUp(activity: AppCompatActivity, toolbar: Toolbar?, content: View?) {
        toolbar ?: return
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { activity.finish() }
    }
}
