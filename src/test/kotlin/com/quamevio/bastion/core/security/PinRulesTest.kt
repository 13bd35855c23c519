/*
 * Checks the PIN rules against shared preferences: PinThrottle's lockout schedule, its handling of
 * a clock set back, and PinManager's set, change, verify and clear.
 */
package com.quamevio.bastion.core.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinRulesTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    @Test
    fun lockoutsDoubleFromTheFifthFailureUpToTheCap() {
        assertEquals(0L, PinThrottle.lockoutFor(4))
        // By these expected values, four failures cost nothing, the fifth costs 30 s, the sixth 60
        // s, and forty are held at MAX_LOCKOUT_MS.
        assertEquals(30_000L, PinThrottle.lockoutFor(5))
        assertEquals(60_000L, PinThrottle.lockoutFor(6))
        assertEquals(PinThrottle.MAX_LOCKOUT_MS, PinThrottle.lockoutFor(40))
    }

    @Test
    fun aClockSetBackCannotStretchTheLockout() {
        var now = 1_000_000L
        val throttle = PinThrottle(prefs) { now }
        repeat(5) { throttle.recordFailure() }
        // After five failures the clock is set a day back, yet the remaining lockout must not
        // exceed MAX_LOCKOUT_MS.
        now -= 24 * 3_600_000L
        assertEquals(PinThrottle.MAX_LOCKOUT_MS, throttle.remainingLockoutMs())
    }

    @Test
    fun changeNeedsTheOldPinAndClearRemovesIt() {
        val pins = PinManager(prefs)
        pins.setPin("1234")
        // A wrong old PIN returns false and leaves the stored PIN unchanged.
        assertFalse(pins.changePin("9999", "5555"))
        assertTrue(pins.verifyPin("1234"))
        assertTrue(pins.changePin("1234", "5555"))
        assertFalse(pins.verifyPin("1234"))
        pins.clearPin()
        assertFalse(pins.isPinSet())
        assertFalse(pins.verifyPin("5555"))
    }
}
