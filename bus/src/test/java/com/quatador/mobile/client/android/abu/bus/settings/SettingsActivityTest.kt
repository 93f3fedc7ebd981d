/*
 * Checks two settings paths. The first is that the account name and a sign-out button appear as
 * soon as a sign-in started from settings completes. The second is that a new language and the
 * largest font size apply to a route search screen opened afterwards. A rule runs the login
 * server, and the default locale is captured at construction so it can be restored after each
 * test.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixActivity
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchActivity
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.quatador.mobile.platform.phoenix.core.LoginServerRule
import com.quatador.mobile.platform.phoenix.core.SignInFlow
import java.util.Locale

/** Settings: the account after a sign-in made from it; a new language and font size reach the route search. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val loginServer = LoginServerRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The locale is captured before any test changes it, and restoreLocale sets it back, so the
     * Chinese locale does not leak into later tests.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun theAccountShowsRightAfterASignInMadeFromSettings() {
        ActivityScenario.launch(SettingsActivity::class.java).use { scenario ->
            compose.onNodeWithText("Sign in").performClick()
            // the sign-in screens open over settings, which comes back once the user has signed in
            scenario.moveToState(Lifecycle.State.STARTED)
            Robolectric.buildActivity(PhoenixActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            SignInFlow.signIn("bob", "builder2", shadowOf(app).nextStartedActivity)
            // Resuming settings must refresh the account part, which then shows the signed-in name
            // and a sign-out button.
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("bob").assertExists()
            compose.onNodeWithText("Sign out").assertExists()
        }
    }

    @Test
    fun languageAndFontSizeReachRouteSearch() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The view model is obtained through its own factory with the settings activity as owner.
        val viewModel = ViewModelProvider(settings, SettingsViewModel.Factory(settings.application))[SettingsViewModel::class.java]
        viewModel.setLocale(SettingsHelper.AppLocale.Chinese)
        // setLocale chooses the language, and applyLocale puts it into effect for screens created
        // afterwards.
        viewModel.applyLocale()
        viewModel.setSize(SettingsHelper.FontSize.Largest)

        val search = Robolectric.buildActivity(RouteSearchActivity::class.java).setup().get()
        assertEquals("zh", search.resources.configuration.locales[0].language)
        // Largest maps to a font scale of 1.3, checked within 0.01.
        assertEquals(1.3f, search.resources.configuration.fontScale, 0.01f)
        // loadKeypads returns keypads nested two levels deep, so both levels are flattened before
        // the key labels are read. A label in Chinese shows that the keypads follow the new
        // language.
        val keys = RouteSearchKeyboardView.loadKeypads(search).values.flatten().flatten().map { it.display }
        assertTrue(keys.toString(), "路線" in keys)
    }
}
