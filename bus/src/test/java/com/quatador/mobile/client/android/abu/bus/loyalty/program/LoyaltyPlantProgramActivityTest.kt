/*
 * Follows the programme screen end to end. Every visit starts from a view link handed to
 * `SplashActivity`, which starts `LoyaltyPlantProgramActivity`; the test then builds that screen
 * itself from the recorded intent. `setUp` points the app's API and login at one local server that
 * knows a single user, and installs `AndroidKeyStoreStandIn` before any sign-in. `tearDown` clears
 * every property, including the terms version one test sets. Signing in goes through the
 * introduction dialog's Join button, `PhoenixActivity` and `SignInFlow`, and the page's
 * `BikeViewModel` is polled until it leaves Loading. The last test checks the mapping between
 * `NextPage` values, deep links and the next-page extra without any server traffic.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.agreement.LoyaltyAgreementActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.agreement.LoyaltyAgreementActivityTest
import com.quatador.mobile.client.android.abu.bus.loyalty.collection.LoyaltyPlantIllustratedBookActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity.NextPage
import com.quatador.mobile.platform.phoenix.core.SignInFlow
import device.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import transit.server.BusAppServer
import java.time.Duration

/** The programme from Splash's links: signed out its sign-in state, signed in joining, watering and the collection. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyPlantProgramActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = BusAppServer.create()
    /**
     * Controller of the most recently opened page, kept so that a test can pause and resume it.
     */
    private lateinit var page: ActivityController<LoyaltyPlantProgramActivity>

    @Before
    fun setUp() {
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
        // Login requests go to the same server's base, without the API path.
        System.setProperty("bus.login.base", server.base())
        // The login side accepts one user given as name:password, and `signInFromTheIntroduction`
        // signs in with exactly these values.
        System.setProperty("bus.login.users", "alice:wonder1")
        // Installed in every test before any sign-in stores an account.
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        // The terms property is cleared even after tests that never set it.
        listOf("bus.api.base", "bus.login.base", "bus.login.users", "bus.loyalty.terms").forEach { System.clearProperty(it) }
        server.stop()
    }

    @Test
    fun signedInTheLinkedPageOpensJoiningAndWateringTwiceCountAndTheCollectionListsTheTrees() {
        // signed out, the page and its introduction ask to sign in
        var program = open("abubus://loyaltyPlant?showInfo=true")
        // Signed out, the user line asks the user to sign in and the main button offers to join.
        assertEquals("Sign in to grow a tree", text(program, R.id.tree_page_user_info))
        assertEquals("Join and plant a tree", button(program).text)
        // The introduction opened by showInfo is still the latest dialog, and its Join starts the
        // sign-in.
        signInFromTheIntroduction()

        // signed in, not a member yet: joining, tapped twice, shows the server's message the second time
        program = open("abubus://loyaltyPlant")
        // A new visit after signing in; the page may still update after `open` returns, so the
        // label is polled.
        SignInFlow.await { button(program).text == "Join and plant a tree" }
        button(program).performClick()
        // The second tap also reaches the server, and its refusal comes back as a dialog.
        button(program).performClick()
        // `as?` yields null while the latest dialog is some other kind, so the wait keeps going
        // until an `AlertDialog` shows.
        SignInFlow.await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("You have already joined the programme", message.text.toString())
        // Dismissed so that a later latest-dialog read cannot pick up this one.
        ShadowDialog.getLatestDialog().dismiss()

        // each watering raises the count the server keeps
        for (count in 1..2) {
            // Each pass waits until the button is enabled and shows the water label again before
            // tapping.
            SignInFlow.await { button(program).isEnabled && button(program).text == "Water the tree" }
            button(program).performClick()
            // The points label follows the server's count: 1 after the first pass, 2 after the
            // second.
            SignInFlow.await { text(program, R.id.action_user_count) == "Points $count P" }
        }
        // The toolbar title shows the same points text.
        assertEquals("Points 2 P", text(program, R.id.tree_page_toolbar_title))

        // the collection's link opens the programme, then the collection with each tree
        open("abubus://loyaltyPlant/treecollection")
        var book: Intent? = null
        // The collection starts only after the programme has loaded, so the started-activity queue
        // is polled until it yields an intent.
        SignInFlow.await { book = shadowOf(app).nextStartedActivity; book != null }
        assertEquals(LoyaltyPlantIllustratedBookActivity::class.java.name, book!!.component!!.className)
        val list = Robolectric.buildActivity(LoyaltyPlantIllustratedBookActivity::class.java, book).setup().get()
            .findViewById<RecyclerView>(R.id.collection_recycler)
        // The server's collection has three trees.
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun backFromTheSignInThatTheIntroductionsJoinStartedThePageShowsTheAccount() {
        val program = open("abubus://loyaltyPlant?showInfo=true")
        // The page is paused while the sign-in screens run over it, as they would on a device.
        page.pause()
        signInFromTheIntroduction()
        // Resuming is what makes the page pick up the new account; this test never opens the page
        // again.
        page.resume()
        SignInFlow.await { button(program).text == "Join and plant a tree" }
        // The user line shows the account's display name rather than the sign-in prompt.
        assertEquals("Alice", text(program, R.id.tree_page_user_info))
    }

    @Test
    fun signedInTheIntroductionOffersJoinToANonMemberAndGotItToAMember() {
        // This first visit only serves to reach the introduction's Join while signed out.
        open("abubus://loyaltyPlant?showInfo=true")
        signInFromTheIntroduction()
        // Opening with showInfo while signed in shows the introduction again, now to a non-member.
        val program = open("abubus://loyaltyPlant?showInfo=true")
        val join = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.join_tree_action)
        assertEquals("Join", join.text)
        // Signed in, Join joins at once and the page moves on to watering.
        join.performClick()
        SignInFlow.await { button(program).text == "Water the tree" }
        // The toolbar's introduction item reopens the same dialog, whose button for a member only
        // closes it.
        shadowOf(program).clickMenuItem(R.id.action_intro)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Got it", ShadowDialog.getLatestDialog().findViewById<Button>(R.id.join_tree_action).text)
    }

    @Test
    fun aMemberWhoHasNotAgreedIsTakenToTheTermsAndAfterAgreeingBackToTheProgramme() {
        // Terms version 1 is set before the visit, and this member has never agreed to it.
        System.setProperty("bus.loyalty.terms", "1")
        open("abubus://loyaltyPlant?showInfo=true")
        signInFromTheIntroduction()
        val program = open("abubus://loyaltyPlant")
        // Tapping join while the terms are not agreed starts the terms screen for a result instead
        // of joining.
        button(program).performClick()
        var terms: Intent? = null
        // the screens started before (Splash's) are passed over
        SignInFlow.await {
            // Each read takes one intent off the started-for-result queue, so earlier ones are
            // used up until the terms screen's intent comes.
            terms = shadowOf(program).nextStartedActivityForResult?.intent
            terms?.component?.className == LoyaltyAgreementActivity::class.java.name
        }
        val agreement = Robolectric.buildActivity(LoyaltyAgreementActivity::class.java, terms).setup().get()
        val web = agreement.findViewById<WebView>(R.id.web_view)
        // Idling lets the web view record the address it loaded.
        shadowOf(Looper.getMainLooper()).idle()
        // The terms form is posted straight to the server, as the page would; the address
        // `postForm` returns is followed below as the done link.
        val done = SignInFlow.postForm(shadowOf(web).lastLoadedUrl, "agree=yes")
        // The client sees the done address and finishes the terms screen with its result.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, LoyaltyAgreementActivityTest.request(done))
        // The terms screen's result code is carried back to the programme by hand, matched by the
        // same intent.
        shadowOf(program).receiveResult(terms, shadowOf(agreement).resultCode, null)
        // With the terms agreed, the programme goes on to join and the button reaches watering.
        SignInFlow.await { button(program).text == "Water the tree" }
    }

    @Test
    fun aLinkAndItsIntentNameTheSamePage() {
        // Each page's link must name the same page again once it is turned back into an intent.
        // TreeProgram is the plain programme, so its intent carries no next-page extra.
        for (page in NextPage.entries) {
            val link = LoyaltyPlantProgramActivity.getDeepLink(app, page)
            val intent = LoyaltyPlantProgramActivity.createIntent(app, Uri.parse(link))
            // The link is the assertion's message, so a failure names the link that broke.
            assertEquals(link, if (page == NextPage.TreeProgram) null else page, intent.getSerializableExtra("bundle_key_next_page"))
        }
        // a page before showInfo wins; only "true" asks for the introduction
        assertEquals(NextPage.TreeCert, nextPage("abubus://loyaltyPlant/TreeCert?showInfo=true"))
        // showInfo is compared without regard to case, so TRUE counts.
        assertEquals(NextPage.ShowInfo, nextPage("abubus://loyaltyPlant?showInfo=TRUE"))
        assertEquals(null, nextPage("abubus://loyaltyPlant?showInfo=yes"))
        // An unknown path segment gives no page at all rather than a fallback.
        assertEquals(null, nextPage("abubus://loyaltyPlant/unknown"))
    }

    /** The introduction's Join while signed out: the sign-in, as alice. */
    private fun signInFromTheIntroduction() {
        // Cleared so that the next started activity read below is the one Join starts.
        shadowOf(app).clearNextStartedActivities()
        // The latest dialog must be the introduction, so callers open a showInfo link first.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.join_tree_action).performClick()
        val phoenix = shadowOf(app).nextStartedActivity
        assertEquals(PhoenixActivity::class.java.name, phoenix.component!!.className)
        // `PhoenixActivity` is set up so it starts its own login step, whose intent `SignInFlow`
        // then completes with the configured user.
        Robolectric.buildActivity(PhoenixActivity::class.java, phoenix).setup()
        SignInFlow.signIn("alice", "wonder1", shadowOf(app).nextStartedActivity)
    }

    private fun nextPage(link: String) =
        LoyaltyPlantProgramActivity.createIntent(app, Uri.parse(link)).getSerializableExtra("bundle_key_next_page")

    /** Opens the link as the system would: Splash, then the screen it starts. */
    private fun open(link: String): LoyaltyPlantProgramActivity {
        // Cleared so that the intent read after Splash is the one Splash started.
        shadowOf(app).clearNextStartedActivities()
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // Kept in `page` so tests can pause and resume this screen later.
        page = Robolectric.buildActivity(LoyaltyPlantProgramActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val program = page.get()
        // the page shows its tree (and loads it once more) half a second after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The provider hands back the page's existing model, because it is scoped to the same
        // activity.
        val model = ViewModelProvider(program)[BikeViewModel::class.java]
        // Null before the first load and Loading while one runs; either keeps the wait going.
        SignInFlow.await { model.getState().value.let { it != null && it !is BikeViewModel.UiState.Loading } }
        return program
    }

    /**
     * The page's single main action button, whose label and enabled state follow the model's
     * state.
     */
    private fun button(program: LoyaltyPlantProgramActivity) = program.findViewById<Button>(R.id.action_plant_tree)

    /**
     * Reads a text view's current text as a plain string for comparison.
     */
    private fun text(program: LoyaltyPlantProgramActivity, id: Int) = program.findViewById<TextView>(id).text.toString()
}
