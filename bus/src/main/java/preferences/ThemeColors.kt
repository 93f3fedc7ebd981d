/*
 * Holds the user's primary and secondary colours as state flows that screens collect, backed by a
 * private preferences file. The flows start from the theme's own colours and are reloaded from
 * storage at construction. The setters change only the flows until saveColors writes them to the
 * file. clearAppColors wipes the file and reloads, so the flows return to the theme's colours.
 */
package preferences

import android.content.Context
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import theme.ThemeColors as ScreenColors

/**
 * The colours that the user picks for the app: a primary and a secondary colour. Picks are held
 * until [saveColors] stores them; [refreshColors] reads the stored ones (or the theme's) again.
 */
class ThemeColors(context: Context) {

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * Built with user colours ignored, so the fallbacks stay the theme's own even after the user
     * has saved picks.
     */
    private val defaults = ScreenColors(context, ignoreUserColors = true)
    private val primary = MutableStateFlow(Color(defaults.primaryColor()))
    private val secondary = MutableStateFlow(Color(defaults.accentColor()))

    init {
        // Runs after the field initialisers above, which it reads.
        refreshColors()
    }

    fun primaryColors(): StateFlow<Color> = primary

    fun secondaryColors(): StateFlow<Color> = secondary

    fun setPrimaryColor(argb: Int) {
        primary.value = Color(argb)
    }

    fun setSecondaryColor(argb: Int) {
        secondary.value = Color(argb)
    }

    fun saveColors() {
        preferences.edit()
            .putInt(KEY_PRIMARY, primary.value.toArgbInt())
            .putInt(KEY_SECONDARY, secondary.value.toArgbInt())
            .apply()
    }

    fun refreshColors() {
        primary.value = Color(preferences.getInt(KEY_PRIMARY, defaults.primaryColor()))
        secondary.value = Color(preferences.getInt(KEY_SECONDARY, defaults.accentColor()))
    }

    /** Back to the theme's colours, stored at once. */
    fun clearAppColors() {
        // Clears every key in this file, not only the two colours.
        preferences.edit().clear().apply()
        refreshColors()
    }

    /**
     * Scales each channel from 0..1 to 0..255 by truncation: a red of 0.5 gives 127, since 127.5
     * is cut down.
     */
    private fun Color.toArgbInt(): Int = android.graphics.Color.argb(
        (alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt()
    )

    companion object {
        const val NAME = "app_colors"
        const val KEY_PRIMARY = "primary_color"
        const val KEY_SECONDARY = "secondary_color"
    }
}
