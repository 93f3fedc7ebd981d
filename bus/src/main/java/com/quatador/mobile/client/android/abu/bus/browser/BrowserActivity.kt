/*
 * Hosts a WebFragment for a single URL, configured only from intent extras that the companion
 * launch functions write. The launch-type extra picks a Navigator, which supplies the menu,
 * handles menu items and hears onResume; the plain browser type gets none. The fragment reports
 * every URL it is about to load through browserCallback. That callback resolves the URL and then
 * launches an activity, opens it outside the app, starts sign-in, or lets the web view load it.
 * Extras are read lazily, so none is touched before onCreate has checked that the intent carries
 * extras.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import ads.ViewModelConfig
import link.ActivityTarget
import link.AccountTarget
import link.ExternalTarget
import link.IntentTarget
import link.IntentUtil
import link.UnknownTarget
import link.UrlResult
import util.ActivityUtil
import util.ExternalLinkLauncher
import navigator.ActivityNavigator
import navigator.DefaultNavigator
import navigator.Navigator
import navigator.NoOpNavigator
import resolver.UrlResolver
import rules.UrlRules
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBar
import androidx.compose.runtime.internal.StabilityInferred
import base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import java.lang.ref.WeakReference
import java.util.HashMap
import res.LayoutIds
import res.ResourceDrawables
import res.ResourceIds
import res.ResourceStrings

@StabilityInferred(parameters = 0)
class BrowserActivity : BaseActivity() {
    private lateinit var webFragment: WebFragment

    /**
     * Each lazy reads its extra once, on first access; a missing string extra becomes empty and a
     * missing boolean becomes false.
     */
    private val initUrlLazy: Lazy<String> = lazy { intent.getStringExtra(BUNDLE_KEY_URL) ?: "" }
    private val initTitleLazy = lazy { intent.getStringExtra(BUNDLE_TITLE) ?: "" }
    private val adBannerLazy = lazy { intent.getBooleanExtra(BUNDLE_KEY_AD_BANNER, false) }
    /**
     * The safe cast gives null when the extra is absent or is not a HashMap, and the fragment then
     * gets no extra headers; the key and value types are not checked at runtime.
     */
    private val additionalHeadersLazy: Lazy<HashMap<String, String>?> = lazy {
        @Suppress("UNCHECKED_CAST")
        intent.getSerializableExtra(BUNDLE_KEY_ADDITIONAL_HEADERS) as? HashMap<String, String>
    }
    private val useWebviewTitleLazy = lazy { intent.getBooleanExtra(BUNDLE_KEY_USE_WEBVIEW_TITLE, false) }

    /**
     * Maps the launch type to a navigator: 2 gives an ActivityNavigator that holds this activity
     * through a WeakReference, 4 gives DefaultNavigator and 3 gives NoOpNavigator. Type 1, which
     * is also the default when the extra is missing, gives null, and so does any unknown value.
     */
    private val navigatorLazy: Lazy<Navigator?> = lazy {
        when (intent.getIntExtra(BUNDLE_LAUNCH_TYPE, BUNDLE_LAUNCH_TYPE_BROWSER)) {
            BUNDLE_LAUNCH_TYPE_DEFAULT -> ActivityNavigator(WeakReference(this))
            BUNDLE_LAUNCH_TYPE_OTHER_APP -> DefaultNavigator()
            BUNDLE_LAUNCH_TYPE_NO_HANDLER -> NoOpNavigator()
            BUNDLE_LAUNCH_TYPE_BROWSER -> null
            else -> null
        }
    }

    private val additionalHeaders: HashMap<String, String>?
        get() = additionalHeadersLazy.value

    private val launchHandler: Navigator?
        get() = navigatorLazy.value

    private val isAdBanner: Boolean
        get() = adBannerLazy.value

    private val initTitle: String
        get() = initTitleLazy.value

    private val initUrl: String
        get() = initUrlLazy.value

    private val isUseWebviewTitle: Boolean
        get() = useWebviewTitleLazy.value

    override fun getAdBannerView(): ViewModelConfig? {
        // The banner comes from the superclass only when the caller asked for it;
        // launchWithoutBanner and launchWithOptions(useAdBanner = false) pass false.
        return if (isAdBanner) {
            super.getAdBannerView()
        } else {
            null
        }
    }

    override fun onBackPressed() {
        // The fragment gets the first chance to consume the press; the superclass sees it only
        // when handleBackPress returns false.
        if (!webFragment.handleBackPress()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before any lazy extra is read, so an intent without extras closes the
        // activity before it builds its layout.
        if (intent == null || intent.extras == null) {
            finish()
            return
        }
        setContentView(LayoutIds.activity_browser)

        ActivityUtil.setTitle(this, initTitle)

        supportActionBar?.setHomeAsUpIndicator(ResourceDrawables.ic_arrow_back_24)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
        val fragmentView = findViewById<FrameLayout>(ResourceIds.fragment_container)
        // webFragment is assigned only when the layout has the container; onBackPressed uses it
        // without a check.
        if (fragmentView != null) {
            webFragment = WebFragment.create(initUrl, additionalHeaders, browserCallback)
            supportFragmentManager.beginTransaction()
                    .replace(fragmentView.id, webFragment, "webview_fragment")
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the navigator adds menu items, so the browser launch type shows just what the
        // superclass provides.
        launchHandler?.let {
            val inflater: MenuInflater = menuInflater
            launchHandler?.onCreateMenu(menu, inflater)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The navigator sees each item first; when it does not claim the item, the Up arrow set in
        // onCreate finishes the activity and every other item goes to the superclass.
        val isHandled = launchHandler?.onMenuItemSelected(item) ?: false
        return if (!isHandled) {
            if (item.itemId == android.R.id.home) {
                finish()
                return true
            }
            super.onOptionsItemSelected(item)
        } else {
            true
        }
    }

    override fun onResume() {
        super.onResume()
        launchHandler?.onResume()
    }

    /**
     * handleUrl returns Redirect when it hands the URL to another activity or app, Override when
     * it starts sign-in instead, and Default when the web view should load the URL.
     */
    private val browserCallback: BikeViewModel.TrackerState = object : BikeViewModel.TrackerState {

        override fun handleUrl(url: String): UrlResult {
            return when (val nav = UrlResolver.resolve(url)) {
                is IntentTarget -> {
                    // Any Throwable thrown while launching falls back to opening the original url
                    // outside the app, and the result is Redirect either way.
                    try {
                        IntentUtil.launch(nav, this@BrowserActivity)
                    } catch (t: Throwable) {
                        val target = Uri.parse(url)
                        ExternalLinkLauncher.openUri(this@BrowserActivity, target)
                    }
                    UrlResult.Redirect
                }
                is ActivityTarget -> {
                    // Only ActivityNotFoundException is caught here, and the fallback opens
                    // nav.url rather than the url that was passed in.
                    try {
                        IntentUtil.launch(nav.intent, this@BrowserActivity)
                    } catch (e: ActivityNotFoundException) {
                        val uri = Uri.parse(nav.url)
                        ExternalLinkLauncher.openUri(this@BrowserActivity, uri)
                    }
                    UrlResult.Redirect
                }
                is AccountTarget -> {
                    val manager = AccountManager.getInstance(this@BrowserActivity)
                    // Sign-in starts when no account is signed in or when UrlRules does not accept
                    // the URL as an account URL; the page loads normally only when both checks
                    // pass.
                    if (manager.currentAccount(this@BrowserActivity) == null || !UrlRules.isAccountUrl(nav.url)) {
                        manager.signIn(this@BrowserActivity)
                        return UrlResult.Override
                    }
                    UrlResult.Default
                }
                is ExternalTarget -> {
                    // Only a URL that is external and also a sign-in URL stays in the web view;
                    // every other ExternalTarget is opened through ExternalLinkLauncher.
                    if (nav.isExternal && UrlRules.isSignInUrl(nav.url)) {
                        UrlResult.Default
                    } else {
                        val uri = Uri.parse(nav.url)
                        ExternalLinkLauncher.openUri(this@BrowserActivity, uri)
                        UrlResult.Redirect
                    }
                }
                UnknownTarget -> UrlResult.Default
            }
        }

        // True exactly when launchHandler is null, that is for launch type 1 or an unknown type.
        override val isNavigating: Boolean
            get() = launchHandler == null

        override fun onTitleReceived(title: String) {
            // follow the page title only when the caller asked for it
            if (isUseWebviewTitle) {
                ActivityUtil.setTitle(this@BrowserActivity, title)
            }
        }
    }

    companion object {
        /**
         * Each preset fixes a title string, the banner flag and a launch type: this one uses the
         * app name, a banner and type 2, launchWithoutBanner uses no banner and type 3, and
         * launchWithNavigator uses a banner and type 4.
         */
        fun launchWithAdBanner(activity: Activity, url: String) {
            startBrowser(activity, activity.getString(ResourceStrings.application_name), url, true, BUNDLE_LAUNCH_TYPE_DEFAULT, null, false)
        }

        fun launchWithoutBanner(activity: Activity, url: String) {
            startBrowser(activity, activity.getString(ResourceStrings.premium_title), url, false, BUNDLE_LAUNCH_TYPE_NO_HANDLER, null, false)
        }

        fun launchWithNavigator(activity: Activity, url: String) {
            startBrowser(activity, activity.getString(ResourceStrings.wallet_post_title), url, true, BUNDLE_LAUNCH_TYPE_OTHER_APP, null, false)
        }

        fun launchWithOptions(activity: Activity, customTitle: String = "", url: String, useAdBanner: Boolean = true, additionalHeaders: HashMap<String, String>? = null, useWebviewTitle: Boolean = false) {
            startBrowser(activity, customTitle, url, useAdBanner, BUNDLE_LAUNCH_TYPE_BROWSER, additionalHeaders, useWebviewTitle)
        }

        /**
         * Every launcher goes through here. Each extra written matches one lazy read in the
         * activity, and a null headers map is still put, which the activity later reads back as
         * null.
         */
        private fun startBrowser(activity: Activity, title: String, url: String, adBanner: Boolean, launchType: Int, additionalHeaders: HashMap<String, String>?, useWebviewTitle: Boolean) {
            val intent = Intent(activity, BrowserActivity::class.java).apply {
                putExtra(BUNDLE_TITLE, title)
                putExtra(BUNDLE_KEY_URL, url)
                putExtra(BUNDLE_KEY_AD_BANNER, adBanner)
                putExtra(BUNDLE_LAUNCH_TYPE, launchType)
                putExtra(BUNDLE_KEY_ADDITIONAL_HEADERS, additionalHeaders)
                putExtra(BUNDLE_KEY_USE_WEBVIEW_TITLE, useWebviewTitle)
            }
            activity.startActivity(intent)
        }

        private const val BUNDLE_LAUNCH_TYPE = "BUNDLE_LAUNCH_TYPE"

        private const val BUNDLE_TITLE = "bundle_title"
        private const val BUNDLE_KEY_URL = "bundle_key_url"
        private const val BUNDLE_KEY_AD_BANNER = "bundle_ad_banner"
        private const val BUNDLE_KEY_ADDITIONAL_HEADERS = "bundle_additional_headers"
        private const val BUNDLE_KEY_USE_WEBVIEW_TITLE = "bundle_use_webview_title"

        /**
         * Type 1 is also the default used when the launch-type extra is missing.
         */
        private const val BUNDLE_LAUNCH_TYPE_BROWSER = 1
        private const val BUNDLE_LAUNCH_TYPE_DEFAULT = 2
        private const val BUNDLE_LAUNCH_TYPE_NO_HANDLER = 3
        private const val BUNDLE_LAUNCH_TYPE_OTHER_APP = 4
    }
}
