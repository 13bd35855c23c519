package com.quamevio.bastion.emergency

import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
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
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.forgetViewModelFactory
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.ui.lock.LockLayer
import com.quamevio.bastion.ui.theme.BastionTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The PIN pad with its Emergency button below needs a phone's height.
@Config(qualifiers = "h800dp")
class LockedEmergencyTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val db = openAtStart(app)

    @Before
    fun lockedWithPins() {
        forgetViewModelFactory()
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        LockController.init(app)
        runBlocking {
            db.documentDao().insert(DocumentEntity("d1", "Field Manual", "/d1.pdf", DocumentFormat.PDF, null, null, 1L, null, null, "m1"))
            EmergencyPinRepository(db.emergencyPinDao()).pin(EmergencyPinKind.DOCUMENT, "d1", global = true, activeProfileId = null)
        }
        prefs.saveAssistanceReport(AssistanceReport(fullName = "Amani"))
    }

    @After
    fun end() = endProcess()

    /** The root gate's lock cover, as the start composes it. */
    private fun hostRootGate() = compose.setContent {
        BastionTheme {
            val locked by LockController.isLocked().collectAsState()
            if (locked) LockLayer { LockController.unlock() } else Text("app content")
        }
    }

    @Test
    fun lockScreenEmergencyShowsTheLockedForm() {
        hostRootGate()
        compose.onNodeWithTag("pin_emergency").performClick()
        compose.onNodeWithText("EMERGENCY — LOCKED").assertExists()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Field Manual").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("emergency_doc_d1").assertIsNotEnabled()
        compose.onNodeWithTag("chit_source").assertExists()
        compose.onNodeWithTag("chit_edit").assertDoesNotExist()
        compose.onNodeWithText("Amani").assertDoesNotExist()
        compose.onNodeWithTag("report_new").assertDoesNotExist()

        compose.onNodeWithContentDescription("Back to PIN").performClick()
        compose.onNodeWithTag("pin_key_1").assertExists()
        assertTrue(LockController.isLocked().value)
    }
}
