/*
 * Exercises `BikeViewModel` against a local `BusAppServer` whose address reaches the app through a
 * system property. Accounts are planted straight into shared preferences rather than signed in
 * through a screen. Each test calls `refresh`, `reload`, `startPlanting` or `confirm`, then polls
 * the model's LiveData until the expected `UiState` shows, because server calls finish off the
 * main thread and their results are posted to the main looper. Plant data, points, dialogs and the
 * collection are separate values on the model and are read only after the state has settled. The
 * terms version property decides whether a member's earlier agreement still counts.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.loyalty.program.BikeViewModel.UiState
import com.quatador.mobile.platform.phoenix.core.SignInFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import transit.server.BusAppServer

/** The programme's page against the loyalty server stand-in: joining, watering, the check-in. */
@RunWith(RobolectricTestRunner::class)
class BikeViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One server per test instance; it is started in `setUp` and stopped in `tearDown`.
     */
    private val server = BusAppServer.create()
    /**
     * A resumed plain activity serves only as the activity `startPlanting` needs.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        // `start` returns the server's base, and the app's API base is that base plus a fixed
        // path, so every request the model makes goes to this server.
        System.setProperty("bus.api.base", server.start() + "/api.bus.example")
    }

    @After
    fun tearDown() {
        System.clearProperty("bus.api.base")
        // Only one test sets the terms version, but the property is cleared after every test so it
        // cannot leak into the next.
        System.clearProperty("bus.loyalty.terms")
        server.stop()
    }

    @Test
    fun joiningAndWateringTwiceRaiseTheCountsAndJoiningAgainShowsTheServersMessage() {
        signIn("alice")
        val model = BikeViewModel(app)
        model.refresh()
        // Signed in but not yet a member, `refresh` settles on Empty, which still carries the
        // account.
        await { model.getState().value is UiState.Empty }
        assertEquals("alice", model.getState().value!!.account!!.userName)

        // The last argument runs after joining; here it reloads so that the state moves on to
        // Ready.
        model.startPlanting(activity, null) { model.reload() }
        await { model.getState().value is UiState.Ready }
        assertEquals(0, model.getPlantData().value!!.count)
        repeat(2) {
            // Each pass waits for a new plant data object, compared by identity, and for Ready
            // again, so the next `confirm` starts from the updated item.
            val before = model.getPlantData().value
            model.confirm(before!!.nextItem!!)
            await { model.getPlantData().value !== before && model.getState().value is UiState.Ready }
        }
        assertEquals(2, model.getPlantData().value!!.count)
        assertEquals(2, model.getPoints().value)
        // The collection holds three kinds, all still at zero after two waterings.
        assertEquals(listOf(0, 0, 0), model.getIllustratedBookState()!!.map { it.progress!!.count })

        // A second join must not reach the callback; the server's refusal shows up as a dialog
        // instead.
        model.startPlanting(activity, null) { throw AssertionError("joined twice") }
        await { model.getDialog().value != null }
        assertEquals("You have already joined the programme", model.getDialog().value!!.message)
    }

    @Test
    fun signedOutThePageIsEmptyAndPlantingJoinsNothing() {
        val model = BikeViewModel(app)
        model.refresh()
        // Signed out, `refresh` has already settled when it returns: the account-less Empty is
        // there without any wait.
        assertEquals(UiState.Empty(null), model.getState().value)
        model.startPlanting(activity, null) { throw AssertionError("joined signed out") }
        // The looper is run so any posted state change would appear; the state must still be the
        // signed-out Empty.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UiState.Empty(null), model.getState().value)
    }

    @Test
    fun theDailyCheckInCountsOnceADayAndEveryThirdWateringRaisesTheLevel() {
        signIn("bob")
        val model = BikeViewModel(app)
        // Joining calls `refresh` once, which is when the day's check-in is counted.
        model.startPlanting(activity, null) { model.refresh() }
        await { model.getState().value is UiState.Ready }
        // A second `refresh` on the same day. The wait also needs points to have arrived, because
        // state and points are set separately.
        model.refresh()
        await { model.getState().value is UiState.Ready && model.getPoints().value != null }
        // Two refreshes in one day give 1 point, so the check-in counted once.
        assertEquals(1, model.getPoints().value)
        repeat(3) {
            val before = model.getPlantData().value
            // The level is still 1 before each of the three waterings.
            assertEquals(1, before!!.level)
            model.confirm(before.nextItem!!)
            await { model.getPlantData().value !== before && model.getState().value is UiState.Ready }
        }
        // After the third watering the level is 2, and the next item's filled count has started
        // again from 0.
        assertEquals(2, model.getPlantData().value!!.level)
        assertEquals(0, model.getPlantData().value!!.nextItem!!.level.filled)
        assertNull(model.getPlantState().value)
    }

    @Test
    fun aMemberWhoAgreedToOlderTermsGetsTheDialogThatTheyChanged() {
        // Terms version 1 is in place when the member joins.
        System.setProperty("bus.loyalty.terms", "1")
        signIn("carol")
        val model = BikeViewModel(app)
        model.startPlanting(activity, null) { model.reload() }
        // A member who has not agreed lands on Agreement, whose `url` is the terms page.
        await { model.getState().value is UiState.Agreement }
        // Agreeing is done by posting the terms form straight to the server, as the page would,
        // with a done parameter appended.
        SignInFlow.postForm((model.getState().value as UiState.Agreement).url + "?.done=done", "agree=yes")
        // Raising the version after agreeing leaves the stored agreement behind the current terms.
        System.setProperty("bus.loyalty.terms", "2")
        model.reload()
        // The reload sees the older agreement and moves to Atos, which carries the title and
        // message shown to the user.
        await { model.getState().value is UiState.Atos }
        val atos = model.getState().value as UiState.Atos
        assertEquals("The programme's terms have changed", atos.title)
        assertEquals("Agree to the new terms to go on growing your tree", atos.message)
    }

    /** Stores a signed-in account as the account library keeps it, and makes it current. */
    private fun signIn(name: String) {
        // The expiry lies far in the future yet well below the Long limit, so the token never runs
        // out during a test and adding to it does not overflow.
        val account = JSONObject().put("userName", name).put("userId", "guid-$name").put("accessToken", "token-$name")
            .put("expiresAt", Long.MAX_VALUE / 2)
        // `commit` writes synchronously, so the stored account is in place before the model reads
        // it.
        app.getSharedPreferences("phoenix_accounts", Context.MODE_PRIVATE).edit()
            .putString("names", name).putString("account.$name", account.toString()).commit()
        // The app's own preferences name which stored account is current.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("username", name).commit()
    }

    private fun await(condition: () -> Boolean) {
        // Ten seconds from now; past that the test fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // Runs posted main-thread work, where LiveData updates land, then sleeps briefly so
            // background server calls can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
