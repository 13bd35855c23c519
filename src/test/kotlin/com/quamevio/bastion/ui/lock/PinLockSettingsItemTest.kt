/*
 * Drives the PIN lock rows in Settings through the started app and checks each result against a
 * PinManager on the same prefs file and against LockController's state. One test sets a PIN, picks
 * an auto-lock timeout, changes the PIN and then clears it. The other tries a wrong current PIN, a
 * new PIN that is too short and two repeats that differ; each attempt is refused with a message
 * and the stored PIN stays unchanged.
 */
package com.quamevio.bastion.ui.lock

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN lock in Settings' Security section, from the top bar's gear. */
@RunWith(RobolectricTestRunner::class)
class PinLockSettingsItemTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    /**
     * Uses the same prefs file as the app, so verifyPin sees what the UI stored and setPin presets
     * what the UI will read.
     */
    private val pins = PinManager(prefs)

    /** With the Emergency button hidden (Settings' switch), so it floats over none of the rows. */
    private fun hostItem() {
        skipTour()
        // commit writes the flag synchronously, before startApp reads it.
        prefs.edit().putBoolean("fab_suppressed", true).commit()
        compose.startApp()
        compose.openSettings()
    }

    /**
     * A null current PIN skips that field, which is the case when no PIN is set yet. The repeat
     * defaults to the new PIN so the entries match.
     */
    private fun fillPin(current: String?, new: String, repeat: String = new) {
        current?.let { compose.onNodeWithTag("pin_current").performTextInput(it) }
        compose.onNodeWithTag("pin_new").performTextInput(new)
        compose.onNodeWithTag("pin_repeat").performTextInput(repeat)
        compose.onNodeWithTag("pin_done").performClick()
    }

    @Test
    fun aPinIsSetTimedChangedAndCleared() {
        hostItem()
        compose.onNodeWithTag("settings_app_lock").performScrollTo().performClick()
        fillPin(null, "1234")
        assertTrue(pins.verifyPin("1234"))
        assertTrue(LockController.isEnabled())

        compose.onNodeWithTag("settings_auto_lock").performScrollTo().performClick()
        // The tag carries the timeout in milliseconds: 300000 ms is 5 minutes, which matches the
        // label checked below.
        compose.onNodeWithTag("auto_lock_300000").performClick()
        assertEquals(300_000L, LockController.timeoutMs)
        compose.onNodeWithText("After 5 minutes").assertExists()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "5678")
        assertTrue(pins.verifyPin("5678"))

        // Tapping the lock row while a PIN is set clears the PIN and disables the lock, so the
        // Change PIN row goes away.
        compose.onNodeWithTag("settings_app_lock").performClick()
        assertFalse(pins.isPinSet())
        assertFalse(LockController.isEnabled())
        compose.onNodeWithTag("settings_change_pin").assertDoesNotExist()
    }

    @Test
    fun aWrongCurrentPinAShortOrAMismatchedOneIsRefused() {
        // Set before hostItem, so Settings opens with the lock already on and the Change PIN row
        // present.
        pins.setPin("1234")
        LockController.setEnabled(true)
        hostItem()
        compose.onNodeWithTag("settings_change_pin").performScrollTo().performClick()
        fillPin("9999", "5678")
        compose.onNodeWithText("The current PIN is wrong.").assertExists()
        // Each refusal leaves the dialog open, so it is cancelled and reopened for the next case.
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "56")
        compose.onNodeWithText("Use 4 to 12 digits.").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "5678", "5679")
        compose.onNodeWithText("The two new PINs differ.").assertExists()
        // After all three refusals the original PIN still verifies.
        assertTrue(pins.verifyPin("1234"))
    }
}
