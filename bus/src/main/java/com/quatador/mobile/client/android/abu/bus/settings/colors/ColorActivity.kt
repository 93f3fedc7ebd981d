/*
 * Shows a Compose color picker fed by the primary and secondary color streams of a ThemeColors
 * instance, and writes picked colors back to it as ARGB ints. The ThemeColors instance is created
 * in onCreate before setContent, so the picker and lifecycle callbacks all share it. Colors are
 * saved on every pause and refreshed on every resume.
 */
package com.quatador.mobile.client.android.abu.bus.settings.colors

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import preferences.ThemeColors
import utils.ActivityTracker
import colorscreen.Breadcrumbs
import resources.ResourceStrings
import base.BaseActivity

class ColorActivity : BaseActivity() {
    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var settingsHelper: ThemeColors

    /**
     * Passed to the picker as its save callback; converts Compose Color values to packed ARGB Ints
     * for storage.
     */
    private fun setAllColors(primaryColor: Color, secondaryColor: Color) {
        settingsHelper.setPrimaryColor(primaryColor.toArgb())
        settingsHelper.setSecondaryColor(secondaryColor.toArgb())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsHelper = ThemeColors(this)

        setContent {
            Breadcrumbs.ColorPicker(
                settingsHelper.primaryColors().collectAsStateWithLifecycle(),
                settingsHelper.secondaryColors().collectAsStateWithLifecycle(),
                ::setAllColors,
                settingsHelper::clearAppColors
            )
        }
    }

    override fun onPause() {
        super.onPause()
        settingsHelper.saveColors()
        // Tracks the screen only when the activity is closing, not when another screen merely
        // covers it.
        if (isFinishing) {
            ActivityTracker.trackScreen(this, ResourceStrings.colorsScreenName)
        }
    }

    override fun onResume() {
        super.onResume()
        settingsHelper.refreshColors()
    }
}
