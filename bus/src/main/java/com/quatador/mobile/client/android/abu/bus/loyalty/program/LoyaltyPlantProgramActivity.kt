/*
 * Runs a loyalty tree-planting page by observing BikeViewModel's streams for page state, plant
 * mode, plant data, points and dialog events, and turning each into view updates. Most updates go
 * to the planting button: its text, enabled flag, click listener and loading spinner. A deep link
 * becomes an intent with a NextPage extra. onCreate reads that extra only on a fresh start and
 * acts on it at the first Ready state. A bottom-sheet intro dialog can reload the tree or start
 * planting in its host activity. Delayed UI work shares one Handler, whose pending callbacks are
 * all dropped in onPause.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import adconfig.BannerAdConfig.ScenarioType
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import args.BooleanArgument
import base.BaseActivity
import delegate.ActivityProvider
import delegate.ViewLazyProperty
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.ads.BannerFragment
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.ui.BusToolbar
import com.quatador.mobile.client.android.abu.bus.loyalty.agreement.LoyaltyAgreementActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.collection.LoyaltyPlantIllustratedBookActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.BikeViewModel.Mode
import com.quatador.mobile.client.android.abu.bus.loyalty.program.BikeViewModel.UiState
import com.quatador.mobile.client.android.abu.bus.loyalty.ui.BusTreeView
import com.quatador.mobile.platform.phoenix.core.Account
import com.quatador.mobile.platform.phoenix.core.CurrentAccount
import common.Features
import common.ImageOptions
import common.ImageTransformation
import common.TooltipHelper
import common.ViewModelFactoryConfig
import config.UrlConfig
import errors.resolveError
import errors.showErrorDialog
import flags.FeatureFlags
import permission.PermissionRequester
import plant.TreeItem
import preferences.ReminderPreferences
import reminders.ReminderManager
import ui.ToolbarHelper
import tracking.TrackingEvent
import tracking.TrackingScreen
import display.UnitsUtils
import util.dimenPx
import util.formatWithCommas
import util.loadImageResource
import util.loadImageUrl
import util.observeFragmentResult
import util.shareText
import util.showDialogFragment
import util.showSnackbar
import util.withColor
import util.withTextSize
import util.yi13nSend
import util.yi13nSendScreenView
import dialog.DialogBuilder
import ads.ViewModelConfig
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every tap handler looks up the latest page state and picks its action from it, so a tap does
 * nothing while loading and sends the user to the agreement, terms dialog, planting or reload when
 * that is what the state needs.
 */
class LoyaltyPlantProgramActivity : BaseActivity() {

    /**
     * Each view lambda calls findViewById, so it finds a view only after setContentView in
     * onCreate has inflated the layout.
     */
    private val busTreeView: BusTreeView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.page_tree_view)
    }
    private val redeemText: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.action_reward_text)
    }
    private val plantingButton: Button by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.action_plant_tree)
    }
    private val accountInfoTextView: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.tree_page_user_info)
    }
    private val accountAvatarImageView: ImageView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.action_goto_user_page)
    }
    private val accountEngagementTextView: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.tree_page_engagement_text)
    }
    private val userPlantInfoTextView: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.user_info)
    }
    private val userPlantCountTextView: TextView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.action_user_count)
    }
    private val treeLevelUpLottieAnimationImageView: LottieAnimationView by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.loyalty_tree_level_up_view)
    }
    private val toolBar: BusToolbar by ViewLazyProperty(ActivityProvider(this)) {
        findViewById(R.id.tree_page_toolbar)
    }

    // Falls back to the default factory unless a custom one is configured.
    internal val viewModel: BikeViewModel by viewModels(
        factoryProducer = if (ViewModelFactoryConfig.useCustomFactory()) {
            { ViewModelProvider.NewInstanceFactory() }
        } else {
            // A null factoryProducer makes viewModels use the activity's default ViewModel
            // factory.
            null
        }
    )
    /**
     * Shared by postDelayedRunOf for the tooltip and the first refresh; onPause clears everything
     * queued on it.
     */
    private val handler = Handler()
    /**
     * Passed to setScreen on every tracking event this activity sends.
     */
    private val trackingScreen = TrackingEvent.DailyCheckin
    /**
     * One-shot target page from a deep link. It is consumed at the first non-Loading state and
     * then goes back to TreeProgram.
     */
    private var nextPage = NextPage.TreeProgram

    /**
     * openUrl launches agreement pages through this observer instead of starting the activity
     * directly.
     */
    private val urlOpener = LoyaltyAgreementActivity.AgreementResultObserver(this, ActivityActionCallbackTwo(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loyalty_plant)
        ToolbarHelper.setUp(this, toolBar, findViewById<View>(R.id.toolbar_shadow))
        // Registers the request key that requestNotificationPermission later uses. The empty
        // callback means the answer does not change this page.
        PermissionRequester.register(
            this,
            { },
            "action_notification_permission_request"
        )
        // The extra is read only when savedInstanceState is null, so a recreated activity does not
        // redirect again. For example, a "/treecert" link yields TreeCert, and the first Ready
        // state then opens the help page.
        nextPage = (intent?.getSerializableExtra("bundle_key_next_page") as? NextPage)
            ?.takeIf { savedInstanceState == null }
            ?: NextPage.TreeProgram
        // Renders first and then handles the pending target. Loading states leave nextPage
        // untouched, so a redirect waits until loading ends.
        viewModel.getState().observe(this) { uiState ->
            renderUiState(uiState)
            if (uiState !is UiState.Loading) {
                if (uiState is UiState.Ready) {
                    when (nextPage) {
                        NextPage.TreeProgram,
                        NextPage.ShowInfo -> {
                            // Stay on the program page.
                        }

                        NextPage.TreeCert -> openHelpPage()
                        NextPage.TreeCollection -> openIllustratedBook()
                        NextPage.RedeemCenter -> Features.open(this)
                    }
                }
                // Reset after any non-Loading state, Ready or not. A redirect that meets Empty or
                // Retry is dropped, not deferred.
                nextPage = NextPage.TreeProgram
            }
        }

        // Only the two error modes change the button here; any other mode leaves it as it is.
        viewModel.getPlantState().observe(this) { plantState ->
            when (plantState) {
                Mode.WATER_ERROR -> {
                    val message = getString(R.string.tree_action_fail)
                    showMessage(message)
                    resetButtonStyle(plantingButton)
                    // The retry button confirms the plant data's current nextItem. If that is
                    // null, a tap only sends the tracking event.
                    bindPlantingButton(
                        text = getString(R.string.watering_fail_confirm),
                        enabled = true,
                        listener = {
                            viewModel.getPlantData().value?.nextItem?.let { confirmPlanting(it) }
                        }
                    )
                }

                Mode.FETCH_TREE_ERROR -> {
                    val message = getString(R.string.plant_tree_fail)
                    showMessage(message)
                    resetButtonStyle(plantingButton)
                    // OK puts the button into the disabled waiting style through
                    // setPlantingDisabledInternal, so no further planting tap is possible.
                    bindPlantingButton(
                        text = getString(R.string.ok),
                        enabled = true,
                        listener = {
                            setPlantingDisabledInternal()
                        }
                    )
                }
            }
        }

        viewModel.getPlantData().observe(this) { data ->
            userPlantCountTextView.text = buildPointsText(data.count)
            accountEngagementTextView.text = getString(R.string.get_engagement_level, data.level.toString())

            // At level 30 the completion tooltip is posted 150 ms later on the shared handler, so
            // pausing before then cancels it.
            if (data.level == 30) {
                postDelayedRunOf({
                    TooltipHelper.show(
                        this,
                        anchor = accountEngagementTextView,
                        type = TooltipHelper.Type.PLANT_TREE_COMPLETE
                    )
                }, 150L)
            }
            val item = data.nextItem
            // No next item means there is nothing to water. The button shows the pause text, stays
            // disabled with no listener, and the reminder flag is turned on through
            // showInAppPrompt.
            if (item == null) {
                busTreeView.showZeroLevel()
                resetButtonStyle(plantingButton)
                plantingButton.isEnabled = false
                val pauseText = getString(R.string.tree_program_pause)
                bindPlantingButton(
                    text = pauseText,
                    enabled = false,
                    listener = null
                )
                showInAppPrompt()
            } else {
                // The callback passed to bindTree asks for notification permission. That request
                // is skipped while ReminderPreferences.enabled is true.
                busTreeView.bindTree(item, treeLevelUpLottieAnimationImageView) {
                    requestNotificationPermission()
                }
                // Clears the reminder flag, which is one of the two conditions
                // requestNotificationPermission checks before asking.
                setPlantingDisabled()
                // The tree is ready: the button waters it.
                resetButtonStyle(plantingButton)
                bindPlantingButton(text = getString(R.string.plant_tree_water), enabled = true, listener = { confirmPlanting(item) })
            }
        }

        viewModel.getPoints().observe(this) { plantCount ->
            findViewById<TextView>(R.id.tree_page_toolbar_title).text = buildPointsText(plantCount)
        }
        viewModel.getDialog().observe(this) { event ->
            showErrorDialog(event, viewModel, onRetry = { reloadTree() })
        }
        loadPlantState()
        // When the intro was already seen and the link does not ask for it, the tree is hidden
        // and, after 500 ms, refreshScreen shows it and reloads. Otherwise the intro is shown,
        // marked as seen, and refreshPlantView shows the tree after the same delay.
        if (ReminderPreferences.isIntroShown() && nextPage != NextPage.ShowInfo) {
            busTreeView.visibility = View.INVISIBLE
            postDelayedRunOf({ refreshScreen() })
        } else {
            showIntroduction(true)
            ReminderPreferences.setIntroShown(true)
            busTreeView.visibility = View.INVISIBLE
            postDelayedRunOf({ refreshPlantView() })
        }

        accountInfoTextView.isSelected = true
        accountEngagementTextView.setOnClickListener { onEngagementClicked(it) }
        userPlantInfoTextView.setOnClickListener { onPlantInfoClicked(it) }
        userPlantCountTextView.setOnClickListener { onUserCountClicked(it) }
        if (FeatureFlags.isRewardEnabled()) {
            redeemText.visibility = View.VISIBLE
            redeemText.setOnClickListener { onRewardCenterClick(it) }
        } else {
            redeemText.visibility = View.GONE
        }
        // The key matches the tag that showAtosDialog gives its dialog, and "bundle_key_more_url"
        // is the entry it stores, so this opens the terms dialog's extra link.
        supportFragmentManager.observeFragmentResult("action_atos_other_dialog", this) { result ->
            result.getString("bundle_key_more_url")?.let { openAgreement(it) }
        }
        // Despite its name, this adds or refreshes the ad banner fragment and has nothing to do
        // with the intro dialog.
        showIntroductionIfNeeded()
    }

    private fun openTreeCollection() {
        yi13nSend("tree_collection") { setScreen(trackingScreen) }
        openIllustratedBook()
    }

    private fun openRewardCenter() {
        yi13nSend("reward_center") { setScreen(trackingScreen) }
        Features.open(this)
    }

    private fun openIllustratedBook() {
        LoyaltyPlantIllustratedBookActivity.start(this, viewModel.getIllustratedBookState())
    }

    private fun openHelpPage() {
        BrowserActivity.launchWithOptions(this, url = UrlConfig.getTreeCertUrl())
    }

    /**
     * Asks only when system notifications are off and the reminder flag is false.
     */
    private fun requestNotificationPermission() {
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (!notificationsEnabled && !ReminderPreferences.enabled) {
            PermissionRequester.request(this, "action_notification_permission_request")
        }
    }

    private fun setPlantingDisabled() {
        ReminderPreferences.enabled = false
    }

    private fun showInAppPrompt() {
        ReminderPreferences.enabled = true
        ReminderManager.instance().show(this)
    }

    // Adds the banner fragment once, otherwise refreshes the existing one.
    private fun showIntroductionIfNeeded() {
        // Called from both onCreate and onResume. After a recreation the fragment manager restores
        // the tagged fragment, so it is refreshed, not added a second time.
        val bannerFragment =
            supportFragmentManager.findFragmentByTag("ads_banner_fragment") as? BannerFragment
        if (bannerFragment == null) {
            val bannerLayout =
                findViewById<ViewGroup>(R.id.loyalty_plant_banner)
            supportFragmentManager
                .beginTransaction()
                .replace(
                    bannerLayout.id,
                    BannerFragment.newInstance(
                        true, scenario = ScenarioType.LoyalPlant
                    ),
                    "ads_banner_fragment"
                )
                .commit()
        } else {
            bannerFragment.refreshIfEnabled()
        }
    }

    override fun createConfig(): ViewModelConfig? {
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_loyalty_plant_tree_program, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both items are tracked before acting, and the call always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.action_intro) {
            yi13nSend("loyalty_intro") {
                setScreen(trackingScreen)
                extras { }
            }
            showIntroduction(false)
        } else if (itemId == R.id.action_share) {
            yi13nSend("loyalty_share") {
                setScreen(trackingScreen)
                extras { }
            }
            val title = getString(R.string.share_page_title)
            val url = getString(R.string.share_generate_account_url)
            shareText(title, url)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Every pending delayed runnable is removed, including the first refreshScreen or
        // refreshPlantView posted in onCreate. None of them is reposted on resume.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(TrackingScreen.DailyCheckin) { setScreen(trackingScreen) }
        showIntroductionIfNeeded()
        // Back from the sign-in that the page started (or another account's): the page loads for
        // the signed-in account.
        if (viewModel.getState().value?.account?.userName != CurrentAccount.get(this)) {
            refreshScreen()
        }
    }

    fun openAgreement(url: String) {
        LoyaltyAgreementActivity.launch(this, url)
    }

    companion object {
        private fun buildIntent(context: Context): Intent {
            return Intent(context, LoyaltyPlantProgramActivity::class.java)
        }

        /**
         * Inverse of createIntent. For example, TreeCert gives "<scheme>://loyaltyPlant/treecert",
         * and ShowInfo adds a query instead of a path segment.
         */
        fun getDeepLink(context: Context, nextPage: NextPage?): String {
            var link = context.getString(R.string.deep_link_scheme) + "://loyaltyPlant"
            when (nextPage) {
                null, NextPage.TreeProgram -> {
                }

                NextPage.TreeCert -> link += "/treecert"
                NextPage.TreeCollection -> link += "/treecollection"
                NextPage.ShowInfo -> link += "?showInfo=true"
                NextPage.RedeemCenter -> link += "/rewardCenter"
            }
            return link
        }

        fun createIntent(context: Context, uri: Uri?): Intent {
            if (uri == null) {
                return buildIntent(context)
            }
            // The segment is lowercased before the checks that follow. "loyaltyPlant" is the URI
            // host, so the first path segment is the page suffix, or null when there is none.
            val firstSegment = uri.pathSegments?.getOrNull(0)?.lowercase(Locale.getDefault())
            // toBoolean is true only for "true" in any letter case; any other value counts as
            // false, and a missing parameter gives null.
            val showInfo = uri.getQueryParameter("showInfo")?.toBoolean()
            // Order decides ties. A path segment wins over the query, so "/treecert?showInfo=true"
            // opens TreeCert. Unknown segments fall through to the plain intent.
            return when {
                firstSegment == "treecert" -> buildIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.TreeCert)
                }

                firstSegment == "treecollection" -> buildIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.TreeCollection)
                }

                showInfo == true -> buildIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.ShowInfo)
                }

                "rewardCenter".equals(firstSegment, ignoreCase = true) -> buildIntent(context).apply {
                    putExtra("bundle_key_next_page", NextPage.RedeemCenter)
                }

                else -> buildIntent(context)
            }
        }
    }

    /**
     * Tells the view model planting is off, then leaves the button disabled with the waiting text
     * and spinner.
     */
    private fun setPlantingDisabledInternal() {
        viewModel.disablePlanting()
        setPlantingButtonState(plantingButton, false)
    }

    /**
     * Installed as the button listener while loading or ready. It replaces bindPlantingButton's
     * listener, so taps then send no tracking event either.
     */
    private fun ignoreTap(it: View) {
        // Intentionally does nothing.
    }

    private fun ignoreClick(it: View) {
        // Intentionally does nothing.
    }

    /**
     * This handler and the next two share one path: open the collection when Ready, or otherwise
     * do what handleUiState picks for the state.
     */
    private fun onEngagementClicked(it: View) {
        handleUiState(viewModel.getState().value) {
            openTreeCollection()
        }
    }

    private fun onPlantInfoClicked(it: View) {
        handleUiState(viewModel.getState().value) {
            openTreeCollection()
        }
    }

    private fun onUserCountClicked(it: View) {
        handleUiState(viewModel.getState().value) {
            openTreeCollection()
        }
    }

    private fun onRewardCenterClick(it: View) {
        openRewardCenter()
    }

    /**
     * Anchored to the planting button, so the snackbar appears above it instead of covering it.
     */
    private fun showMessage(message: String) {
        showSnackbar(
            message,
            false,
            bottomMargin = dimenPx(R.dimen.loyalty_water_delay, this),
            anchorView = findViewById(R.id.action_plant_tree)
        )
    }

    /**
     * A null account shows the sign-in prompt and the default picture. Otherwise the display name
     * is shown, falling back to the user name, and an empty URL is passed when the image URL is
     * null.
     */
    private fun bindUserInfo(account: Account?) {
        if (account != null) {
            accountInfoTextView.text = account.displayName ?: account.userName
            accountAvatarImageView.loadImageUrl(
                account.imageUrl ?: "",
                ImageOptions(R.drawable.ic_account_avatar, ImageTransformation.CircleCrop),
                null
            )
        } else {
            accountInfoTextView.setText(R.string.get_user_info)
            accountAvatarImageView.setImageResource(R.drawable.ic_default_profile_picture)
        }
    }

    fun openUrl(url: String) {
        urlOpener.launch(url)
    }

    /**
     * The button is locked into the loading style before the request. The result comes back
     * through the observers as new plant data or as WATER_ERROR.
     */
    private fun confirmPlanting(item: TreeItem) {
        plantingButton.isEnabled = false
        setPlantingButtonState(plantingButton, true)
        viewModel.confirm(item)
        ReminderManager.instance().recordAction(this)
    }

    /**
     * The builder tag doubles as the fragment-result key observed in onCreate. The dialog cannot
     * be cancelled, so it closes only through its buttons.
     */
    fun showAtosDialog(atosOther: UiState.Atos) {
        val builder = DialogBuilder.DialogBuilderStep("action_atos_other_dialog")
            .title(atosOther.title)
            .message(atosOther.message)
            .positiveButton(atosOther.positiveText)
            .negativeButton(atosOther.negativeText)
        val data = Bundle()
        data.putString("bundle_key_more_url", atosOther.moreUrl)
        showDialogFragment(builder.data(data).cancelable(false).build(), "atosDialog")
    }

    /**
     * Passed between intents as a serializable extra under "bundle_key_next_page".
     */
    enum class NextPage {
        TreeProgram,
        TreeCert,
        TreeCollection,
        ShowInfo,
        RedeemCenter
    }

    /**
     * The join button either only closes the sheet or also starts planting, depending on whether
     * the host already has a current plant. A sheet shown on first visit reloads the host's tree
     * when it is closed by joining or by cancelling.
     */
    class IntroDialogFragment : BottomSheetDialogFragment() {

        /**
         * Extension property on Bundle, declared inside the fragment and backed by BooleanArgument
         * with a default of false.
         */
        private var Bundle.firstTimeDisplay: Boolean by BooleanArgument("bundle_key_first_time_display", false)

        private val trackingScreen = TrackingEvent.LoyaltyIntro

        companion object {

            fun newInstance(isFirstTime: Boolean): IntroDialogFragment {
                val fragment = IntroDialogFragment()
                val bundle = Bundle()
                // with(fragment) supplies the fragment as receiver, which the member extension
                // firstTimeDisplay needs in order to be set on bundle.
                with(fragment) {
                    bundle.firstTimeDisplay = isFirstTime
                }
                fragment.arguments = bundle
                return fragment
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = inflater.inflate(R.layout.loyalty_plant_program_introduction, container, false)
            adjustIllustrationRatio(view)
            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // animateIllustration reads the bottom and height of laid-out views, which are zero
            // before layout, so the work is deferred by 200 ms.
            view.postDelayed(
                { animateIllustration(view) },
                200L
            )
            val joinButton = view.findViewById<Button>(R.id.join_tree_action)
            // Evaluated once when the view is created; later plant changes do not update the
            // button label or its action.
            val currentPlant = (activity as? LoyaltyPlantProgramActivity)?.hasCurrentPlant() == true
            joinButton.setOnClickListener { onJoinClicked(currentPlant) }
            joinButton.setText(
                if (currentPlant) R.string.get_plant_confirm else R.string.join_program_confirm
            )
            dialog?.setOnShowListener { expandBottomSheet() }
        }

        override fun onResume() {
            super.onResume()
            yi13nSendScreenView(TrackingScreen.LoyaltyIntro) { setScreen(trackingScreen) }
        }

        /**
         * A first-time sheet dismissed by back or an outside tap also reloads the host's tree, the
         * same as joining.
         */
        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            refreshIfFirstTime()
        }

        private fun isFirstTimeDisplay(): Boolean {
            return arguments?.firstTimeDisplay ?: false
        }

        private fun sendJoinEvent() {
            yi13nSend("loyalty_join") { setScreen(trackingScreen) }
        }

        /**
         * Planting is started only when there is no current plant. dismissAllowingStateLoss lets
         * the sheet close even after its state has been saved.
         */
        private fun onJoinClicked(currentPlant: Boolean) {
            sendJoinEvent()
            refreshIfFirstTime()
            if (!currentPlant) {
                (activity as? LoyaltyPlantProgramActivity)?.startPlanting()
            }
            dismissAllowingStateLoss()
        }

        private fun expandBottomSheet() {
            // Looks up the sheet container by Material's design_bottom_sheet id and returns
            // quietly when it is not found.
            val bottomSheet = (dialog as? BottomSheetDialog)
                ?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as? FrameLayout
                ?: return
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }

        private fun animateIllustration(view: View) {
            val headerView = view.findViewById<View>(R.id.introduction_header)
            val imageView = view.findViewById<ImageView>(R.id.intro_img)
            // Share of the image below the header. For example, image bottom 400, header bottom
            // 300 and height 200 give an offset of 100 and a ratio of 0.5, which is passed to the
            // gradient overlay.
            val offset = imageView.bottom - headerView.bottom
            val ratio = offset.toFloat() / imageView.height
            val transformations = listOf(
                ImageTransformation.CenterCrop,
                ImageTransformation.GradientOverlay(ratio, 0xFF999999),
                ImageTransformation.RoundedCorners(UnitsUtils.dpToPx(8))
            )
            imageView.loadImageResource(R.drawable.intro, ImageOptions(transformations = transformations))
        }

        private fun refreshIfFirstTime() {
            if (isFirstTimeDisplay()) {
                (activity as? LoyaltyPlantProgramActivity)?.reloadTree()
            }
        }

        private fun adjustIllustrationRatio(view: View) {
            val imageView = view.findViewById<ImageView>(R.id.intro_img)
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
            val scale = view.resources.configuration.fontScale
            // Larger fonts make the image taller. A font scale of 1.3 turns 188 into 244.4, which
            // rounds to 244 and gives "355:244"; scales up to 1.0 keep "355:188".
            layoutParams.dimensionRatio = if (scale <= 1.0f) {
                "355:188"
            } else {
                "355:${(188 * scale).roundToInt()}"
            }
            imageView.layoutParams = layoutParams
        }
    }

    private fun loadPlantState() {
        // refresh is used for the first load in onCreate; reloadTree is used for retries, intro
        // dismissal and refreshScreen.
        viewModel.refresh()
    }

    fun reloadTree() {
        viewModel.reload()
    }

    /**
     * True gives the in-progress text and false the waiting text. Both leave the button disabled
     * with the loading drawable at its end.
     */
    private fun setPlantingButtonState(button: Button, loading: Boolean) {
        val text = if (loading) {
            getString(R.string.plant_tree_progress)
        } else {
            getString(R.string.loading_tree_wait)
        }
        setButtonText(button, text)
        button.isEnabled = false
        button.compoundDrawablePadding = UnitsUtils.dpToPx(3)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.avd_loading, 0)
        button.compoundDrawables.forEach {
            if (it is Animatable) {
                // mutate keeps this tint from changing other users of the same drawable before the
                // animation starts.
                DrawableCompat.setTint(it.mutate(), button.resources.getColor(R.color.white60))
                it.start()
            }
        }
    }

    // Centers the text together with the trailing loading drawable.
    private fun setButtonText(button: Button, text: String) {
        button.text = text
        // Worked example: at density 2, a measured width of 300 px and a text width of 120 px give
        // (300 - 120 - 36 - 22) / 2 = 61 px of padding on each side.
        val textWidth = button.paint.measureText(button.text.toString()).toInt()
        val padding = (button.measuredWidth - textWidth - UnitsUtils.dpToPx(18) - UnitsUtils.dpToPx(11)) / 2
        button.setPadding(padding, button.paddingTop, padding, button.paddingBottom)
    }

    /**
     * Every tap sends the daily check-in event before running the listener; a null listener means
     * the tap only sends tracking.
     */
    private fun bindPlantingButton(text: String, enabled: Boolean, listener: View.OnClickListener?) {
        plantingButton.text = text
        plantingButton.setOnClickListener {
            yi13nSend("daily_checkin") {
                setScreen(trackingScreen)
                extras { DailyCheckinExtrasA(this) }
            }
            listener?.onClick(it)
        }
        plantingButton.isEnabled = enabled
    }

    /**
     * Undoes setPlantingButtonState's spinner and centring padding. Horizontal padding is set to
     * zero, not restored to the layout's value.
     */
    private fun resetButtonStyle(button: Button) {
        button.compoundDrawablePadding = 0
        button.setPadding(0, button.paddingTop, 0, button.paddingBottom)
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * The planting action starts the program, and the points and level are replaced with
     * placeholders.
     */
    private fun showEmptyState() {
        bindUserInfo(null)
        busTreeView.collapseToCenter()
        bindPlantingButton(
            text = getString(R.string.plant_tree_no_tree),
            enabled = true,
            listener = { startPlanting() }
        )
        resetButtonStyle(plantingButton)
        userPlantCountTextView.text = buildPointsText(null)
        accountEngagementTextView.text = getString(R.string.get_engagement_level, "-")
    }

    private fun showIntroduction(firstTimeDisplay: Boolean) {
        IntroDialogFragment.newInstance(firstTimeDisplay).show(supportFragmentManager, "introduction_tag")
    }

    /**
     * Used for Loading. It clears points and level to placeholders and leaves the button disabled
     * in the waiting style.
     */
    private fun bindAccountState(account: Account?) {
        userPlantCountTextView.text = buildPointsText(null)
        bindUserInfo(account)
        accountEngagementTextView.text = getString(R.string.get_engagement_level, "-")
        setPlantingButtonState(plantingButton, false)
    }

    // Highlights the last character of the text with a secondary color and smaller size.
    private fun buildPointsText(points: Int?): CharSequence {
        val rawText = getString(R.string.get_current_redeem, formatWithCommas(points))
        // For a formatted result of length 9, the span covers indices 8 to 9, so only the final
        // character gets the color and the 12 size.
        val startIndex = rawText.length - 1
        val endIndex = rawText.length
        return SpannableString(rawText)
            .withColor(ContextCompat.getColor(this, R.color.color_text_secondary), startIndex, endIndex)
            .withTextSize(12, startIndex, endIndex)
    }

    /**
     * Private, but still reachable from the nested IntroDialogFragment, which uses it to pick its
     * join label.
     */
    private fun hasCurrentPlant(): Boolean = viewModel.currentPlant(this) != null

    private fun renderUiState(uiState: UiState) {
        when (uiState) {
            is UiState.Loading -> {
                // A signed-out load collapses the tree to the center; a signed-in load resets it
                // to the start.
                bindAccountState(uiState.account)
                if (uiState.account == null) {
                    busTreeView.collapseToCenter()
                } else {
                    busTreeView.resetToStart()
                }
                plantingButton.setOnClickListener { ignoreTap(it) }
            }

            is UiState.Ready -> {
                bindUserInfo(uiState.account)
                plantingButton.setOnClickListener { ignoreClick(it) }
                // The button is left disabled and waiting here; it gets a working listener when
                // the plant-data observer binds the next item.
                setPlantingDisabledInternal()
            }

            is UiState.Agreement -> {
                bindUserInfo(uiState.account)
                // The agreement opens right away, and the button reopens it if the user comes back
                // without accepting.
                openUrl(uiState.url)
                bindPlantingButton(
                    text = getString(R.string.watering_fail_confirm),
                    enabled = true,
                    listener = { openUrl(uiState.url) }
                )
                resetButtonStyle(plantingButton)
                busTreeView.showEmptyTree(treeLevelUpLottieAnimationImageView)
            }

            is UiState.Atos -> {
                bindUserInfo(uiState.account)
                // The dialog is shown at once, and the button shows it again.
                showAtosDialog(uiState)
                bindPlantingButton(
                    text = getString(R.string.watering_fail_confirm),
                    enabled = true,
                    listener = { showAtosDialog(uiState) }
                )
                resetButtonStyle(plantingButton)
            }

            is UiState.Empty -> {
                showEmptyState()
                // Runs after showEmptyState, which binds a null account; the real account is then
                // shown instead.
                bindUserInfo(uiState.account)
            }

            is UiState.Retry -> {
                bindUserInfo(uiState.account)
                // Shown as a snackbar, with an OK button that reloads the tree.
                showMessage(getString(R.string.plant_tree_fail))
                bindPlantingButton(
                    text = getString(R.string.ok),
                    enabled = true,
                    listener = { reloadTree() }
                )
                resetButtonStyle(plantingButton)
            }

            is UiState.Error -> resolveError(viewModel)
        }
    }

    /**
     * Maps the last known state to the action a tap should take. A null or Loading state does
     * nothing, and only Ready runs onReady.
     */
    private fun handleUiState(state: UiState?, onReady: () -> Unit) {
        when (state) {
            null, is UiState.Loading -> {
            }

            is UiState.Ready -> onReady()
            is UiState.Agreement -> openUrl(state.url)
            is UiState.Atos -> showAtosDialog(state)
            is UiState.Empty -> startPlanting()
            is UiState.Retry -> reloadTree()
            is UiState.Error -> resolveError(viewModel)
        }
    }

    /**
     * The member's account decides between the empty state and the tree content. The user info of
     * the account the page loads for is bound again afterwards in both cases.
     */
    private fun refreshPlantView() {
        // Undoes the INVISIBLE set in onCreate. Unlike refreshScreen, this path does not reload
        // the tree.
        busTreeView.visibility = View.VISIBLE
        val account = viewModel.currentPlant(this)
        if (account == null) {
            showEmptyState()
        } else {
            busTreeView.resetToStart()
        }
        bindUserInfo(viewModel.getState().value?.account)
    }

    internal fun refreshScreen() {
        // Shows the tree and reloads it for the current account. It runs after the first delayed
        // post in onCreate and when onResume sees a change of account.
        busTreeView.visibility = View.VISIBLE
        reloadTree()
    }

    fun startPlanting() {
        // The null argument and the callback go straight to the view model, which carries out the
        // planting flow.
        viewModel.startPlanting(this, null, ActivityActionCallbackOne(this))
    }

    /**
     * Default delay of 500 ms. Work posted here is dropped if the activity pauses first.
     */
    private fun postDelayedRunOf(runnable: Runnable, delay: Long = 500L) {
        handler.postDelayed(runnable, delay)
    }
}
