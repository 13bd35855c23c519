package com.quamevio.bastion.ui.lock

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.ui.theme.BastionTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinLockSettingsItemTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pins = PinManager(app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE))

    @Before
    fun start() = LockController.init(app)

    /** The item as SettingsScreen places it in its Security section. */
    private fun hostItem() = compose.setContent { BastionTheme { Column { PinLockSettingsItem() } } }

    private fun fillPin(current: String?, new: String, repeat: String = new) {
        current?.let { compose.onNodeWithTag("pin_current").performTextInput(it) }
        compose.onNodeWithTag("pin_new").performTextInput(new)
        compose.onNodeWithTag("pin_repeat").performTextInput(repeat)
        compose.onNodeWithTag("pin_done").performClick()
    }

    @Test
    fun aPinIsSetTimedChangedAndCleared() {
        hostItem()
        compose.onNodeWithTag("settings_app_lock").performClick()
        fillPin(null, "1234")
        assertTrue(pins.verifyPin("1234"))
        assertTrue(LockController.isEnabled())
        LockController.lock()
        assertTrue(LockController.isLocked().value)
        LockController.unlock()

        compose.onNodeWithTag("settings_auto_lock").performClick()
        compose.onNodeWithTag("auto_lock_300000").performClick()
        assertEquals(300_000L, LockController.timeoutMs)
        compose.onNodeWithText("After 5 minutes").assertExists()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "5678")
        assertTrue(pins.verifyPin("5678"))

        compose.onNodeWithTag("settings_app_lock").performClick()
        assertFalse(pins.isPinSet())
        assertFalse(LockController.isEnabled())
        compose.onNodeWithTag("settings_change_pin").assertDoesNotExist()
    }

    @Test
    fun aWrongCurrentPinAShortOrAMismatchedOneIsRefused() {
        pins.setPin("1234")
        LockController.setEnabled(true)
        hostItem()
        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("9999", "5678")
        compose.onNodeWithText("The current PIN is wrong.").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "56")
        compose.onNodeWithText("Use 4 to 12 digits.").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithTag("settings_change_pin").performClick()
        fillPin("1234", "5678", "5679")
        compose.onNodeWithText("The two new PINs differ.").assertExists()
        assertTrue(pins.verifyPin("1234"))
    }
}
