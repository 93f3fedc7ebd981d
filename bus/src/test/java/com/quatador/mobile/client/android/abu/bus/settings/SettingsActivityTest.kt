package com.quatador.mobile.client.android.abu.bus.settings

import androidx.lifecycle.ViewModelProvider
import com.quatador.mobile.client.android.abu.bus.core.utils.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchActivity
import com.quatador.mobile.client.android.abu.bus.search.ui.RouteSearchKeyboardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Settings: a new language and font size reach the route search. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val deviceLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun languageAndFontSizeReachRouteSearch() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(settings, SettingsViewModel.Factory(settings.application))[SettingsViewModel::class.java]
        viewModel.setLocale(SettingsHelper.AppLocale.Chinese)
        viewModel.applyLocale()
        viewModel.setSize(SettingsHelper.FontSize.Largest)

        val search = Robolectric.buildActivity(RouteSearchActivity::class.java).setup().get()
        assertEquals("zh", search.resources.configuration.locales[0].language)
        assertEquals(1.3f, search.resources.configuration.fontScale, 0.01f)
        val keys = RouteSearchKeyboardView.loadKeypads(search).values.flatten().flatten().map { it.display }
        assertTrue(keys.toString(), "路線" in keys)
    }
}
