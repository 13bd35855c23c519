/*
 * Builds two fixed Material 3 color schemes from the Color.kt constants and exposes a composable
 * that picks one of them from its darkTheme flag, which defaults to the system setting. The chosen
 * scheme and the shared Typography are handed to MaterialTheme, which supplies them to the content
 * lambda.
 */
package com.quamevio.bastion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light-toned accents (GoldLight, GreenLight) paired with dark on-colors keep text on accents
 * legible against dark surfaces; roles not named here, such as tertiary and error, keep
 * darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GoldLight,
    onPrimary = OnGoldDark,
    primaryContainer = GoldContainer,
    onPrimaryContainer = OnGoldContainer,
    secondary = GreenLight,
    onSecondary = OnGreenDark,
    secondaryContainer = GreenContainer,
    onSecondaryContainer = OnGreenContainer,
    background = BackgroundDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = OutlineDark
)

/**
 * Inverts the dark pairing: darker PhoenixGold and ForestGreen accents take white on-colors, and
 * OnGoldDark and OnGreenDark are reused as container text.
 */
private val LightColorScheme = lightColorScheme(
    primary = PhoenixGold,
    onPrimary = OnGoldLight,
    primaryContainer = GoldContainerLight,
    onPrimaryContainer = OnGoldDark,
    secondary = ForestGreen,
    onSecondary = OnGreenLight,
    secondaryContainer = GreenContainerLight,
    onSecondaryContainer = OnGreenDark,
    background = BackgroundLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    outline = OutlineLight
)

/**
 * Applies the app's fixed color scheme and typography; the dynamic
 * (Material You) palette is not used.
 *
 * @param darkTheme which base scheme to render.
 */
@Composable
fun BastionTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are top-level vals, so a theme change swaps references without rebuilding a
    // scheme.
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
