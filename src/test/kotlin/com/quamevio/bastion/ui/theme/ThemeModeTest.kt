/*
 * Checks that ThemeController restores, follows and stores the theme mode. hostApp maps the mode
 * to a dark flag the way the comment names and reports the theme's background colour. The test
 * stores DARK under KEY_MODE and calls init to expect the dark background. It then sets LIGHT to
 * expect a recomposition to the light background, and calls init again to show that the LIGHT
 * value was written back to the prefs.
 */
package com.quamevio.bastion.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeModeTest {
    /**
     * createComposeRule hosts the content directly, so no activity has to be launched.
     */
    @get:Rule val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** The theme as BastionApp (MainActivity.kt) picks it from the stored mode; reports the background in use. */
    private fun hostApp(onBackground: (Color) -> Unit) = compose.setContent {
        // collectAsState recomposes the host whenever setMode changes the flow.
        val mode by ThemeController.mode.collectAsState()
        val dark = when (mode) {
            ThemeController.Mode.SYSTEM -> isSystemInDarkTheme()
            ThemeController.Mode.LIGHT -> false
            ThemeController.Mode.DARK -> true
        }
        BastionTheme(darkTheme = dark) { onBackground(MaterialTheme.colorScheme.background) }
    }

    @Test
    fun theStoredModeIsRestoredFollowedAndStored() {
        // The value is committed before init, so init reads DARK.
        prefs.edit().putString(ThemeController.KEY_MODE, "DARK").commit()
        ThemeController.init(context)
        var background = Color.Unspecified
        hostApp { background = it }
        compose.waitForIdle()
        assertEquals(BackgroundDark, background)

        ThemeController.setMode(ThemeController.Mode.LIGHT)
        compose.waitForIdle()
        assertEquals(BackgroundLight, background)
        // Re-reading the prefs returns LIGHT only if setMode stored it.
        ThemeController.init(context)
        assertEquals(ThemeController.Mode.LIGHT, ThemeController.mode.value)
    }
}
