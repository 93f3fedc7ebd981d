/*
 * Gives the in-app browser its options-menu behaviour. The browser calls onCreateMenu,
 * onMenuItemSelected and onResume, and the chosen implementation decides whether a done item
 * exists. ActivityNavigator adds that item and finishes its activity when it is picked. The other
 * two add nothing and report every item as unhandled.
 */
package navigator

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.quatador.mobile.client.android.abu.bus.R
import java.lang.ref.WeakReference

/** The browser's own menu, for a browser started for one purpose. */
interface Navigator {
    fun onCreateMenu(menu: Menu, inflater: MenuInflater)
    fun onMenuItemSelected(item: MenuItem): Boolean
    fun onResume()
}

/** A "done" item that closes the browser and goes back to the activity that opened it. */
class ActivityNavigator(private val activity: WeakReference<Activity>) : Navigator {
    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
        // The item uses the group, ID and order that onMenuItemSelected checks for.
        menu.add(Menu.NONE, R.id.menu_browser_done, Menu.NONE, R.string.browser_done)
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Returning false leaves items that this navigator did not add to other handlers.
        if (item.itemId != R.id.menu_browser_done) return false
        // The activity is held weakly, so once it has been collected the item is still consumed
        // but nothing is finished.
        activity.get()?.finish()
        return true
    }

    override fun onResume() {}
}

/** No menu of its own: the page was opened from another app, which back returns to. */
class DefaultNavigator : Navigator {
    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {}
    override fun onMenuItemSelected(item: MenuItem): Boolean = false
    override fun onResume() {}
}

/** No menu and no handling. */
class NoOpNavigator : Navigator {
    override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {}
    override fun onMenuItemSelected(item: MenuItem): Boolean = false
    override fun onResume() {}
}
