package com.quamevio.bastion.core.security

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.ui.lock.LockLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Instrumented, PinThrottle reads Robolectric's clock (System.currentTimeMillis gives SystemClock.uptimeMillis),
// which the test can move.
@Config(instrumentedPackages = ["com.quamevio.bastion.core.security"])
class AppLockTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val now get() = SystemClock.uptimeMillis()

    @Before
    fun pinSet() {
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        LockController.init(app)
    }

    /** The root gate's lock cover, as the start composes it. */
    private fun hostRootGate() = compose.setContent {
        val locked by LockController.isLocked().collectAsState()
        if (locked) LockLayer { LockController.unlock() } else Text("app content")
    }

    private fun type(pin: String) {
        pin.forEach { compose.onNodeWithTag("pin_key_$it").performClick() }
        compose.onNodeWithTag("pin_submit").performClick()
        // LockLayer checks the PIN off the main thread: wait for its answer.
        compose.waitUntil(5_000) {
            listOf(hasTestTag("pin_wrong"), hasTestTag("pin_lockout"), hasText("app content"))
                .any { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun wrongPinsCountTowardsTheLockoutAndTheRightPinUnlocks() {
        assertTrue("a cold start with a PIN opens locked", LockController.isLocked().value)
        hostRootGate()
        repeat(PinThrottle.FREE_TRIES - 1) { type("1111") }
        compose.onNodeWithTag("pin_wrong").assertExists()
        type("1111")
        compose.onNodeWithTag("pin_lockout").assertExists()
        compose.onNodeWithTag("pin_key_2").assertIsNotEnabled()
        // The clock moves with the frames the test waits for, so the first lockout has only just begun.
        assertTrue(PinThrottle(prefs) { now }.remainingLockoutMs() in PinThrottle.FIRST_LOCKOUT_MS - 1_000..PinThrottle.FIRST_LOCKOUT_MS)

        SystemClock.setCurrentTimeMillis(now + PinThrottle.FIRST_LOCKOUT_MS)
        compose.mainClock.advanceTimeBy(1_000)
        type("2468")
        compose.onNodeWithText("app content").assertExists()
        assertFalse(LockController.isLocked().value)
        assertEquals(0L, PinThrottle(prefs) { now }.remainingLockoutMs())
    }
}
