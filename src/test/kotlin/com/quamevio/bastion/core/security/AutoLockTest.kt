/*
 * Checks LockController's background timeout with a bare Robolectric activity. Each test starts
 * unlocked with a PIN set, stops the activity, moves the shadow clock, brings the activity back
 * and reads isLocked. A stop one millisecond shorter than timeoutMs keeps the app unlocked, while
 * a stop of exactly timeoutMs locks it. A nonzero module hold during the stop keeps the time away
 * from counting.
 */
package com.quamevio.bastion.core.security

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Auto-lock from the app's activity lifecycle (no other activity of the app in front). */
@RunWith(RobolectricTestRunner::class)
class AutoLockTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun unlockedWithPin() {
        val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        PinManager(prefs).setPin("2468")
        prefs.edit().putBoolean(LockController.KEY_ENABLED, true).commit()
        LockController.init(app)
        LockController.unlock()
    }

    @Test
    fun backgroundLongerThanTheTimeoutLocksAShortAbsenceDoesNot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        activity.pause().stop()
        // timeoutMs - 1 is the longest absence that must not lock, so the boundary is tested from
        // both sides.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockController.timeoutMs - 1))
        activity.restart().resume()
        assertFalse(LockController.isLocked().value)

        activity.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockController.timeoutMs))
        activity.restart().resume()
        assertTrue(LockController.isLocked().value)
    }

    @Test
    fun aModuleHoldKeepsTimeAwayFromCounting() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The hold is set before the stop and released only after twice the timeout has passed,
        // yet resume still finds the app unlocked.
        LockController.setModuleHold(1)
        activity.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockController.timeoutMs * 2))
        LockController.setModuleHold(0)
        activity.restart().resume()
        assertFalse(LockController.isLocked().value)
    }
}
