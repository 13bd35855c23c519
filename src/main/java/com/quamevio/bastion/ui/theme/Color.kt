/*
 * Declares the opaque ARGB color constants (alpha FF in 0xAARRGGBB) the theme is built from: gold
 * and green families for the primary and secondary roles, dark and light neutral surfaces, two
 * emergency accents, and the eight category accents that CategorySwatch binds to its entries.
 */
package com.quamevio.bastion.ui.theme

import androidx.compose.ui.graphics.Color

// Phoenix Gold (Primary)
val PhoenixGold = Color(0xFF886E29)
/**
 * Serves as the light scheme's secondary color, while GreenLight fills that role in the dark
 * scheme.
 */
val ForestGreen = Color(0xFF15351B)
val GoldLight = Color(0xFFF2C84B)
val GoldContainer = Color(0xFF614F00)
val GoldContainerLight = Color(0xFFFDEDC1)
val OnGoldDark = Color(0xFF3A2A00)
val OnGoldLight = Color(0xFFFFFFFF)
/**
 * Same value as GoldContainerLight, so dark-theme text on primary containers uses the light
 * theme's container fill.
 */
val OnGoldContainer = Color(0xFFFDEDC1)

// Forest Green (Secondary)
val GreenLight = Color(0xFF7ECC8E)
val GreenContainer = Color(0xFF1A4D28)
val GreenContainerLight = Color(0xFFAAEDB8)
val OnGreenDark = Color(0xFF003919)
val OnGreenLight = Color(0xFFFFFFFF)
val OnGreenContainer = Color(0xFFAAEDB8)

// Dark Palette
val BackgroundDark = Color(0xFF12150F)
val SurfaceDark = Color(0xFF1A1D17)
val SurfaceVariantDark = Color(0xFF44483D)
val OnSurfaceDark = Color(0xFFE2E4DC)
val OnSurfaceVariantDark = Color(0xFFC4C8BA)
val OutlineDark = Color(0xFF8E9285)

// Light Palette
val BackgroundLight = Color(0xFFFFFBF4)
/**
 * Same value as BackgroundLight, so light surfaces do not stand out from the background by color.
 */
val SurfaceLight = Color(0xFFFFFBF4)
val SurfaceVariantLight = Color(0xFFEEE8D6)
val OnSurfaceLight = Color(0xFF1C1B14)
val OnSurfaceVariantLight = Color(0xFF4B4639)
val OutlineLight = Color(0xFF7C7660)

// Utility Colors
val EmergencyRed = Color(0xFFE53935)
val EmergencyOrange = Color(0xFFFB8C00)

// Category accent palette (see CategorySwatch).
val CatCrimson = Color(0xFFC75C5C)
val CatRust = Color(0xFFC8763C)
val CatOlive = Color(0xFF9AA84E)
val CatForest = Color(0xFF5FA86B)
val CatTeal = Color(0xFF4FA39C)
val CatAzure = Color(0xFF5B8FC9)
val CatViolet = Color(0xFF9D7BC6)
val CatSlate = Color(0xFF8C93A1)
