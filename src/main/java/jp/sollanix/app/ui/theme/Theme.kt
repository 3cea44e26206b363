/*
 * Builds light and dark Material 3 color schemes from the palette. It wraps content in a
 * MaterialTheme that picks one scheme by the system dark setting and applies BiyoriTypography.
 */
package jp.sollanix.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Each role listed here replaces the Material default, and roles not listed, such as the error
 * colors, keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = PeachDark,
    onPrimary = RicePaper,
    primaryContainer = PeachPale,
    onPrimaryContainer = TeaInk,
    secondary = BambooDark,
    onSecondary = RicePaper,
    secondaryContainer = ColorTokens.BambooPale,
    onSecondaryContainer = TeaInk,
    tertiary = ColorTokens.GoldDark,
    onTertiary = RicePaper,
    tertiaryContainer = ColorTokens.GoldPale,
    onTertiaryContainer = TeaInk,
    background = RicePaper,
    onBackground = TeaInk,
    surface = RicePaper,
    onSurface = TeaInk,
    surfaceVariant = SteamedPaper,
    onSurfaceVariant = TeaMuted,
    outline = ColorTokens.Line,
)

/**
 * Sets fewer roles than the light scheme: the secondary container and all tertiary roles fall back
 * to darkColorScheme defaults rather than palette colors.
 */
private val DarkColors = darkColorScheme(
    primary = Peach,
    onPrimary = ColorTokens.PeachNightInk,
    primaryContainer = ColorTokens.PeachNight,
    onPrimaryContainer = NightInk,
    secondary = Bamboo,
    onSecondary = ColorTokens.BambooNightInk,
    background = NightPaper,
    onBackground = NightInk,
    surface = NightPaper,
    onSurface = NightInk,
    surfaceVariant = NightSurface,
    onSurfaceVariant = ColorTokens.NightMuted,
    outline = ColorTokens.NightLine,
)

@Composable
fun SollaNixTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the chosen scheme follows the system
    // setting each time this recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = BiyoriTypography,
        content = content,
    )
}
