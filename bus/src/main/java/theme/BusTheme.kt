/*
 * Builds the app's Compose theme. BusTheme resolves colour resources into Material light colours,
 * wraps the content in MaterialTheme, and provides two composition locals: fontSize with
 * FontSizes, and safeAlpha with SafeColors built from the theme's onPrimary. AppTheme, AbuTheme
 * and PisTheme only delegate, so every screen changes with BusTheme. Outside BusTheme, the locals
 * fall back to their defaults.
 */
package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.quatador.mobile.client.android.abu.bus.R

/** The app's text sizes: one label style. */
class FontSizes {
    /**
     * One text size and its line height; textStyle builds a new TextStyle with only those two set,
     * on each call.
     */
    class Style(private val size: TextUnit, private val height: TextUnit) {
        fun fontSize(): TextUnit = size
        fun lineHeight(): TextUnit = height
        fun textStyle(): TextStyle = TextStyle(fontSize = size, lineHeight = height)
    }

    /**
     * Labels: 14 sp text on 20 sp lines.
     */
    fun labelStyle(): Style = Style(14.sp, 20.sp)
}

/** The app's text colours on its surfaces, readable on each. */
class SafeColors(private val onPrimary: Color) {
    fun textOnPrimary(): Color = onPrimary
}

val fontSize = staticCompositionLocalOf { FontSizes() }
/**
 * The default outside BusTheme: white text on primary.
 */
val safeAlpha = staticCompositionLocalOf { SafeColors(Color.White) }

/** The bus app's Compose theme: its primary and accent colours over Material's light colours. */
@Composable
fun BusTheme(content: @Composable () -> Unit) {
    // onPrimary is not passed, so it keeps lightColors' default, and SafeColors receives that
    // value.
    val colors = lightColors(
        primary = colorResource(R.color.primary),
        primaryVariant = colorResource(R.color.primary_dark),
        secondary = colorResource(R.color.accent),
        error = colorResource(R.color.error)
    )
    MaterialTheme(colors = colors) {
        CompositionLocalProvider(
            fontSize provides FontSizes(),
            safeAlpha provides SafeColors(colors.onPrimary),
            content = content
        )
    }
}

/** The same theme, under the name other screens use. */
@Composable
fun AppTheme(content: @Composable () -> Unit) = BusTheme(content)

@Composable
fun AbuTheme(content: @Composable () -> Unit) = BusTheme(content)

@Composable
fun PisTheme(content: @Composable () -> Unit) = BusTheme(content)

/** Colours and elevation of the app's top bar. */
class TopAppBarStyle(val background: Color?, val content: Color?) {
    companion object {
        fun default(): TopAppBarStyle = TopAppBarStyle(null, null)
    }
}

/** The app's fonts. */
object ResourceFonts {
    val primaryFont: Int = R.font.primary_font
}
