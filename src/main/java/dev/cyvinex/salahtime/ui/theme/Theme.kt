/*
 * Defines the app's light and dark Material 3 color schemes and picks one by the system dark-mode
 * setting each time SalahtimeTheme composes. Only the listed roles are set, and all other roles
 * keep the defaults from lightColorScheme or darkColorScheme.
 */
package dev.cyvinex.salahtime.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val PrimaryLight = Color(0xFF0D5C44)
private val OnPrimaryLight = Color(0xFFF0FDF4)
private val BackgroundLight = Color(0xFFF8FAF9)
private val SurfaceLight = Color(0xFFFFFFFF)
private val OnSurfaceLight = Color(0xFF0F172A)
private val MutedLight = Color(0xFF64748B)

private val PrimaryDark = Color(0xFF34D399)
private val OnPrimaryDark = Color(0xFF052E1A)
private val BackgroundDark = Color(0xFF0A100D)
private val SurfaceDark = Color(0xFF111827)
private val OnSurfaceDark = Color(0xFFF8FAFC)

/**
 * Only the light muted gray is made public, so any caller using it gets the same gray in dark mode
 * too.
 */
val MutedTextLight = MutedLight

/**
 * The secondary pair reuses the primary colors, so secondary-styled components match primary ones.
 */
private val LightColors = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = OnPrimaryLight,
    secondary = PrimaryLight,
    onSecondary = OnPrimaryLight,
    background = BackgroundLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    outline = Color(0xFFD1D5DB),
)

private val DarkColors = darkColorScheme(
    primary = PrimaryDark,
    onPrimary = OnPrimaryDark,
    secondary = PrimaryDark,
    onSecondary = OnPrimaryDark,
    background = BackgroundDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    outline = Color(0xFF374151),
)

@Composable
fun SalahtimeTheme(content: @Composable () -> Unit) {
    // The dark-mode check is read on every composition, so the chosen scheme follows the current
    // system setting.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
