/*
 * Starts the real BastionApplication and MainActivity and drives the shell through Compose
 * semantics, checking dock navigation, database recovery, the PIN lock and its throttle, profiles,
 * the network gate, the theme and the first-run tour. Each test seeds the shared "bastion_prefs"
 * file or files on disk, starts the app, then finds nodes by text, tag or content description.
 * Where a screen writes state, the test reads it back through the repositories. Time-driven
 * behaviour is pushed forward by moving Robolectric's system clock, the main looper or the Compose
 * main clock instead of waiting.
 */
package com.quamevio.bastion

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.core.security.PinThrottle
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.ui.theme.BackgroundDark
import com.quamevio.bastion.ui.theme.BackgroundLight
import com.quamevio.bastion.ui.theme.ThemeController
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** The shell's jobs, each from the start (BastionApplication and MainActivity from the manifest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellJobsTest {
    /**
     * An empty rule hosts no content of its own; the activity comes from startApp, and the rule
     * only finds and drives nodes in whatever that launch shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: BastionApplication = ApplicationProvider.getApplicationContext()
    /**
     * Same preferences file the app reads, so anything written here before startApp is what the
     * app finds when it starts.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)


    /**
     * Matches only a node that has this text and a click action, so a plain label with the same
     * words does not count; the tests use it to check which section's title is showing.
     */
    private fun title(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun startsToTheLibraryWithTheBarTheDockAndTheEmergencyButtonAndTheDockOpensEachSection() {
        // Without this the first-run tour opens over the library, as the last test shows.
        skipTour()
        compose.startApp()
        title("LIBRARY").assertExists()
        compose.onNodeWithText("General").assertExists()
        // The bar's chip reads one of two states depending on the gate, so either text is
        // accepted.
        compose.onNode(hasText("RF DARK") or hasText("RF UP")).assertExists()
        compose.onNodeWithContentDescription("Settings").assertExists()
        compose.onNodeWithTag("emergency_fab").assertExists()
        // Each dock label opens a section whose title is the same word in upper case, e.g. "Maps"
        // gives "MAPS".
        for (section in listOf("Maps", "Tools", "Sync", "Library")) {
            compose.openDock(section)
            title(section.uppercase()).assertExists()
        }
        compose.openSettings()
        title("SETTINGS").assertExists()
        // Home from Settings must lead back to the library, not to the last dock section opened.
        compose.onNodeWithContentDescription("Home").performClick()
        compose.waitForIdle()
        title("LIBRARY").assertExists()
        compose.openEmergency()
        title("EMERGENCY").assertExists()
    }

    @Test
    fun aDatabaseThatFailsToOpenShowsRecoveryWhoseResetKeepsTheBooks() {
        // A library file written before the failure; it is checked at the end to show that the
        // reset leaves books alone.
        val book = File(StorageLocation.libraryDir(app), "field-manual.epub").apply { writeText("book") }
        // A stored preference that the reset must wipe, checked below.
        prefs.edit().putString("operational_profiles", "[]").commit()
        // The block overwrites bastion.db with 4096 bytes of the same value, which the app cannot
        // open as its database.
        restartApp { app.getDatabasePath("bastion.db").writeBytes(ByteArray(4096) { 7 }) }
        // The scenario is kept so this broken launch can be closed before the clean start.
        val broken = compose.startApp()
        compose.onNodeWithText("BASTION can't open its data").assertExists()
        compose.onNodeWithTag("recovery_reset").performClick()
        compose.onNodeWithTag("recovery_reset_confirm").performClick()
        compose.waitForIdle()
        assertFalse(app.getDatabasePath("bastion.db").exists())
        // The reset clears preferences as well as deleting the database file.
        assertFalse(prefs.contains("operational_profiles"))
        assertTrue(book.exists())
        // It starts itself again, afresh.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        skipTour()
        // The broken launch is closed and the app restarted, and this clean start must reach the
        // library.
        broken.close()
        restartApp()
        compose.startApp()
        title("LIBRARY").assertExists()
    }

    /**
     * Taps one key per digit by tag, e.g. "2468" taps pin_key_2, pin_key_4, pin_key_6 and
     * pin_key_8, then submits. It then waits up to 5 s for one of three outcomes: a wrong-PIN
     * message, a lockout, or the unlocked shell's emergency button.
     */
    private fun typePin(pin: String) {
        pin.forEach { compose.onNodeWithTag("pin_key_$it").performClick() }
        compose.onNodeWithTag("pin_submit").performClick()
        compose.waitUntil(5_000) {
            listOf(hasTestTag("pin_wrong"), hasTestTag("pin_lockout"), hasTestTag("emergency_fab"))
                .any { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun withAPinTheAppStartsLockedCountsWrongPinsKeepsEmergencyOpenAndLocksAgainInTheBackground() {
        skipTour()
        // A PIN is set and the lock enabled before the restart, so the app comes up locked.
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        restartApp()
        val scenario = compose.startApp()
        // While locked, the shell's emergency button is absent; emergency is reached only through
        // the lock screen's own button.
        compose.onNodeWithTag("emergency_fab").assertDoesNotExist()

        compose.onNodeWithTag("pin_emergency").performClick()
        compose.onNodeWithText("EMERGENCY — LOCKED").assertExists()
        compose.onNodeWithContentDescription("Back to PIN").performClick()

        // With N free tries, N - 1 wrong entries show only the wrong-PIN message, and the Nth
        // brings the lockout.
        repeat(PinThrottle.FREE_TRIES - 1) { typePin("1111") }
        compose.onNodeWithTag("pin_wrong").assertExists()
        typePin("1111")
        compose.onNodeWithTag("pin_lockout").assertExists()
        compose.onNodeWithTag("pin_key_2").assertIsNotEnabled()
        // Wall time moves forward by the first lockout's length so the throttle lets the right PIN
        // through. The Compose clock is also advanced a second so the screen catches up before the
        // keys are used again.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + PinThrottle.FIRST_LOCKOUT_MS)
        compose.mainClock.advanceTimeBy(1_000)
        typePin("2468")
        title("LIBRARY").assertExists()

        // CREATED puts the activity in the background. The clock then moves by the lock timeout,
        // and on RESUMED the PIN pad must be back.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockController.timeoutMs))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        compose.onNodeWithTag("pin_key_1").assertExists()
    }

    @Test
    fun profilesAreSwitchedCreatedAndEditedAndOnlyAnotherThanTheDefaultIsDeleted() {
        skipTour()
        // A second profile exists before start, so the sheet has something to switch to.
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "Team North"))
        compose.startApp()
        // The active profile's name in the bar is clickable and opens the switch sheet.
        compose.onNode(hasText("General") and hasClickAction()).performClick()
        compose.onNodeWithTag("profile_switch_north").performClick()
        compose.waitForIdle()
        compose.onNode(hasText("Team North") and hasClickAction()).assertExists()

        compose.onNode(hasText("Team North") and hasClickAction()).performClick()
        compose.onNodeWithTag("profile_switch_new").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Name").performTextReplacement("Convoy")
        compose.onNodeWithText("Save Profile").performClick()
        compose.waitForIdle()
        // The new profile's id is made by the app, so it is found by name; single fails if there
        // is none or more than one.
        val convoy = ProfileRepository(prefs).loadAll().single { it.name == "Convoy" }

        compose.openSettings()
        compose.onNodeWithTag("settings_profile_${convoy.id}").performClick()
        // The editor's name field now holds "Convoy", so it is found by that text.
        compose.onNodeWithText("Convoy").performTextReplacement("Convoy 2")
        compose.onNodeWithText("Save Profile").performClick()
        compose.waitForIdle()
        assertEquals("Convoy 2", ProfileRepository(prefs).loadAll().single { it.id == convoy.id }.name)

        compose.onNodeWithTag("settings_profile_default").performClick()
        // The default profile's editor offers no delete, and Save closes it.
        compose.onNodeWithText("Delete Profile").assertDoesNotExist()
        compose.onNodeWithText("Save Profile").performClick()
        compose.onNodeWithTag("settings_profile_north").performClick()
        compose.onNodeWithText("Delete Profile").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        // North is gone, while the default and the edited Convoy remain in stored order.
        assertEquals(listOf("default", convoy.id), ProfileRepository(prefs).loadAll().map { it.id })
    }

    @Test
    fun theGateArmsAndDisarmsOnSyncAndDisarmsItselfAfterTheIdleTime() {
        skipTour()
        compose.startApp()
        compose.openDock("Sync")
        compose.onNodeWithText("Arm network gate").performClick()
        // Arming shows an armed status, and Go Dark closes the gate again.
        compose.onNode(hasText("ARMED —", substring = true)).assertExists()
        compose.onNodeWithText("Go Dark").performClick()
        compose.onNodeWithText("RF DARK — the network gate is closed.").assertExists()

        compose.onNodeWithText("Arm network gate").performClick()
        // The main looper is run ten minutes ahead so the gate's idle timer fires and the chip
        // returns to RF DARK with no user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        compose.waitForIdle()
        compose.onNodeWithText("RF DARK — the network gate is closed.").assertExists()
    }

    @Test
    fun theThemeFollowsTheStoredModeAndStoresTheChosenOne() {
        skipTour()
        // The stored mode is written before the restart so the app starts dark.
        prefs.edit().putString(ThemeController.KEY_MODE, "DARK").commit()
        restartApp()
        val scenario = compose.startApp()
        compose.openSettings()
        // Samples one pixel near the left edge at mid-height of the drawn activity and compares it
        // with the theme's background colour.
        fun background() = scenario.drawn().let { it.getPixel(2, it.height / 2) }
        assertEquals(BackgroundDark.toArgb(), background())
        compose.onNodeWithTag("settings_theme_LIGHT").performClick()
        compose.waitForIdle()
        assertEquals(BackgroundLight.toArgb(), background())
        restartApp()
        // After another restart, the controller holds the mode the settings screen stored.
        assertEquals(ThemeController.Mode.LIGHT, ThemeController.mode.value)
    }

    @Test
    fun aFirstRunWithNothingOnTheDeviceStartsTheTourButNoEnterpriseTourWithoutALicence() {
        // A manual org-wide GOLD_ADMIN grant without a licence; skipTour is not called, so the
        // tour runs.
        EnterpriseIdentityStore(prefs).addManualGrant(null, EnterpriseRole.GOLD_ADMIN)
        compose.startApp()
        compose.onNodeWithText("Welcome to BASTION").assertExists()
        // Five Next taps step the tour to the Maps section.
        repeat(5) { compose.onNodeWithTag("tour_next").performClick() }
        compose.waitForIdle()
        title("MAPS").assertExists()
        compose.onNodeWithTag("tour_skip").performClick()
        compose.openDock("Library")
        // The enterprise tour is not offered because no licence is present, even with the grant.
        compose.onNodeWithText("Take the enterprise tour?").assertDoesNotExist()
    }
}
