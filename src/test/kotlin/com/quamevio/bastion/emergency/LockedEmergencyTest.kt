/*
 * Checks the emergency screen reached from the PIN pad while the app is locked.
 * startLockedWithPins seeds a globally pinned document, a stored assistance report, a PIN and the
 * enabled lock flag, then restarts and starts the app so it opens on the lock screen. The locked
 * form must list the pinned document without letting it open and show the chit source without
 * editing. It must also hide saved reports and the new-report button, then return to the PIN pad
 * still locked.
 */
package com.quamevio.bastion.emergency

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.restartApp
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.DocumentFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The PIN pad with its Emergency button below needs a phone's height.
@Config(qualifiers = "w411dp-h891dp")
class LockedEmergencyTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** A start with a PIN set: the lock screen comes first. */
    private fun startLockedWithPins() {
        skipTour()
        val db = openAtStart(app)
        runBlocking {
            db.documentDao().insert(DocumentEntity("d1", "Field Manual", "/d1.pdf", DocumentFormat.PDF, null, null, 1L, null, null, "m1"))
            // The pin is global with no active profile, so it shows whatever profile is active.
            EmergencyPinRepository(db.emergencyPinDao()).pin(EmergencyPinKind.DOCUMENT, "d1", global = true, activeProfileId = null)
        }
        prefs.saveAssistanceReport(AssistanceReport(fullName = "Amani"))
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        // The PIN and the flag are written before the restart, so the start that follows finds
        // them and comes up locked.
        restartApp()
        compose.startApp()
    }

    @Test
    fun lockScreenEmergencyShowsTheLockedForm() {
        startLockedWithPins()
        compose.onNodeWithTag("pin_emergency").performClick()
        compose.onNodeWithText("EMERGENCY — LOCKED").assertExists()
        // The pinned document loads after the screen appears, so the test waits for it before
        // checking that it is disabled.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Field Manual").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("emergency_doc_d1").assertIsNotEnabled()
        compose.onNodeWithTag("chit_source").assertExists()
        compose.onNodeWithTag("chit_edit").assertDoesNotExist()
        // The saved report's name must not show while locked.
        compose.onNodeWithText("Amani").assertDoesNotExist()
        compose.onNodeWithTag("report_new").assertDoesNotExist()

        // Leaving the locked form does not unlock: the keypad comes back and isLocked stays true.
        compose.onNodeWithContentDescription("Back to PIN").performClick()
        compose.onNodeWithTag("pin_key_1").assertExists()
        assertTrue(LockController.isLocked().value)
    }
}
