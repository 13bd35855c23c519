package com.quamevio.bastion.core.security

import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.ui.lock.PinEntryScreen
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private var now = 1_000_000L

    @Before
    fun pinSet() {
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        LockController.init(app)
    }

    /**
     * The root gate's lock cover. LockLayer needs emergency.EmergencyScreen; until it builds, its PIN
     * path is wired here as LockLayer wires it, on a clock the test moves.
     */
    private fun hostRootGate() = compose.setContent {
        val locked by LockController.isLocked().collectAsState()
        if (locked) LockCover() else Text("app content")
    }

    @Composable
    private fun LockCover() {
        val manager = remember { PinManager(prefs) }
        val throttle = remember { PinThrottle(prefs) { now } }
        var lockoutMs by remember { mutableLongStateOf(throttle.remainingLockoutMs()) }
        LaunchedEffect(lockoutMs > 0) { while (lockoutMs > 0) { delay(500); lockoutMs = throttle.remainingLockoutMs() } }
        PinEntryScreen("ENTER PIN", lockoutMs, onSubmit = { pin ->
            val ok = manager.verifyPin(pin)
            if (ok) { throttle.reset(); lockoutMs = 0; LockController.unlock() } else { throttle.recordFailure(); lockoutMs = throttle.remainingLockoutMs() }
            ok
        }, onEmergency = {}, onUseBiometric = null)
    }

    private fun type(pin: String) {
        pin.forEach { compose.onNodeWithTag("pin_key_$it").performClick() }
        compose.onNodeWithTag("pin_submit").performClick()
        compose.waitForIdle()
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
        assertEquals(PinThrottle.FIRST_LOCKOUT_MS, PinThrottle(prefs) { now }.remainingLockoutMs())

        now += PinThrottle.FIRST_LOCKOUT_MS
        compose.mainClock.advanceTimeBy(1_000)
        type("2468")
        compose.onNodeWithText("app content").assertExists()
        assertFalse(LockController.isLocked().value)
        assertEquals(0L, PinThrottle(prefs) { now }.remainingLockoutMs())
    }
}
