/*
 * Checks that colours picked on the colour screen become the stored theme colours, and that the
 * reset button brings back the app's primary colour. The results are read through ThemeColors
 * after each screen has closed.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.R
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import theme.ThemeColors

@RunWith(RobolectricTestRunner::class)
class ColorActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pickedColoursBecomeTheScreensColoursAndResetRestoresTheTheme() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch(ColorActivity::class.java).use {
            // Each tag picks one swatch, primary1 for the primary colour and secondary2 for the
            // accent. Moving to STARTED pauses the screen before it closes.
            compose.onNodeWithTag("primary1").performClick()
            compose.onNodeWithTag("secondary2").performClick()
            it.moveToState(Lifecycle.State.STARTED)
        }
        // These two values are the colours the picked swatches stand for.
        assertEquals(0xFF2E7D32.toInt(), ThemeColors(app).primaryColor())
        assertEquals(0xFFF06292.toInt(), ThemeColors(app).accentColor())

        ActivityScenario.launch(ColorActivity::class.java).use {
            compose.onNodeWithText("Reset to the app colours").performClick()
        }
        // After reset, the primary colour equals the resource colour again.
        assertEquals(ContextCompat.getColor(app, R.color.primary), ThemeColors(app).primaryColor())
    }
}
