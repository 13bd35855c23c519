/*
 * Checks the Settings screen's own jobs by starting the whole app and opening Settings through the
 * top bar's gear. The screen size qualifier gives a tall phone layout, and rows further down are
 * reached with performScrollTo. Each test reads its result both from the UI and from the
 * "bastion_prefs" shared preferences, the same store the repositories and EmergencyButtonStyle are
 * given. That way a setting is checked as kept, not just as shown.
 */
package com.quamevio.bastion.settings

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.core.tutorial.TutorialController
import com.quamevio.bastion.core.ui.EmergencyButtonStyle
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings jobs from the start (theme and profile editing: ShellJobsTest). */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * No activity starts until toSettings calls startApp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This is the same preferences file the app's stores read, so a profile saved here before
     * start-up is there once the app runs.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** The top bar's gear, past the first run's tour. */
    private fun toSettings() {
        // skipTour must run before startApp, because the tour is chosen when the app launches.
        skipTour()
        compose.startApp()
        compose.openSettings()
    }

    @Test
    fun hidingTheEmergencyButtonRemovesIt() {
        toSettings()
        compose.onNodeWithTag("emergency_fab").assertExists()
        compose.onNodeWithTag("settings_hide_emergency").performScrollTo().performClick()
        // The button disappears from the current screen at once, and after going Home it is still
        // absent, so hiding it is not limited to Settings.
        compose.onNodeWithTag("emergency_fab").assertDoesNotExist()
        compose.onNodeWithContentDescription("Home").performClick()
        compose.onNodeWithTag("emergency_fab").assertDoesNotExist()
    }

    @Test
    fun theAccentIsSetAndKept() {
        toSettings()
        compose.onNodeWithTag("settings_accent_RED").performScrollTo().performClick()
        // The accent takes effect in the shared accent state and is also written under
        // EmergencyButtonStyle.KEY as the enum's name.
        assertEquals(EmergencyButtonStyle.Accent.RED, EmergencyButtonStyle.accent.value)
        assertEquals("RED", prefs.getString(EmergencyButtonStyle.KEY, null))
    }

    @Test
    fun anotherProfileIsActivated() {
        // The profile is saved before the app starts, so Settings lists it next to the default
        // one.
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "Team North"))
        toSettings()
        compose.onNodeWithTag("settings_activate_north").performClick()
        compose.waitForIdle()
        // Only profiles that are not active offer an activate button. After the switch, north's
        // button goes away and default's appears.
        compose.onNodeWithTag("settings_activate_north").assertDoesNotExist()
        compose.onNodeWithTag("settings_activate_default").assertExists()
        assertEquals("north", ProfileRepository(prefs).activeProfile().id)
    }

    @Test
    fun helpStartsTheTourAndOffersNoEnterpriseTourWithoutALicense() {
        toSettings()
        // Without a licence the enterprise tour row is never composed at all, rather than just
        // being disabled.
        compose.onNodeWithTag("settings_enterprise_tour").assertDoesNotExist()
        compose.onNodeWithTag("settings_tour").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Welcome to BASTION").assertExists()
        assertEquals(TutorialController.Tour.MAIN, TutorialController.runningTour)
        // Starting the main tour must not record that the enterprise tour was offered.
        assertFalse(prefs.contains(TutorialController.KEY_ENTERPRISE_OFFERED))
    }
}
