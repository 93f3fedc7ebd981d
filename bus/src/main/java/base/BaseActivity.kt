/*
 * Base activity that wraps its context with the settings helper. After each setContentView, it
 * looks for a toolbar to colour and install as the action bar. Subclasses override pageConfig and
 * createConfig, and getAdBannerView forwards to createConfig.
 */
package base

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ads.ViewModelConfig
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper
import page.PageConfig
import theme.ThemeColors

/**
 * Base of the app's screens. A layout that holds a toolbar (id toolbar) gets it as the action bar,
 * in the app's primary colour, once the content is set, so supportActionBar is there for the
 * screen's onCreate.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** The screen in the language and text size picked in the settings. */
    override fun attachBaseContext(newBase: Context) {
        // The wrapping happens in attachBaseContext, before onCreate, so resources already follow
        // the settings when the layout inflates.
        super.attachBaseContext(SettingsHelper.wrap(newBase))
    }

    /** The screen's settings; null for a screen without any. */
    open fun pageConfig(): PageConfig? = null

    /** The screen's ad banner: the screen's ad settings; no ad shows, as this build has no ad service. */
    open fun getAdBannerView(): ViewModelConfig? = createConfig()

    /** The screen's ad settings; null for a screen without ads. */
    open fun createConfig(): ViewModelConfig? = null

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Runs after the layout is in place, because the toolbar is looked up in it.
        installToolbar()
    }

    /**
     * The View overload installs the toolbar in the same way.
     */
    override fun setContentView(view: View?) {
        super.setContentView(view)
        installToolbar()
    }

    private fun installToolbar() {
        // Without a toolbar, no action bar is set and nothing fails; every setContentView call
        // installs the toolbar again.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            it.setBackgroundColor(ThemeColors(this).primaryColor())
            setSupportActionBar(it)
        }
    }

    /** The view that holds the screen's content. */
    fun findContentRoot(): View = findViewById(android.R.id.content)

    /** The toolbar's height in pixels; 0 without a toolbar or before it is laid out. */
    fun getToolbarHeight(): Int = findViewById<Toolbar>(R.id.toolbar)?.height ?: 0

    /** Reloads the screen's ad banner when the screen comes back; this build has no ad service, so nothing reloads. */
    fun refreshOnResume() {
    }
}
