package com.quamevio.bastion.core.security

import android.content.SharedPreferences

/**
 * Counts wrong PINs. After [FREE_TRIES] wrong entries each further one locks PIN entry out for a
 * while: [FIRST_LOCKOUT_MS], doubling with every failure up to [MAX_LOCKOUT_MS]. The count
 * survives restarts; a right PIN [reset]s it.
 */
class PinThrottle(
    private val prefs: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** Time left before the next PIN may be tried; 0 when none. */
    fun remainingLockoutMs(): Long =
        // A clock set back cannot stretch a lockout past the longest one.
        (prefs.getLong(KEY_UNTIL, 0L) - now()).coerceIn(0L, MAX_LOCKOUT_MS)

    fun recordFailure() {
        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        val lockout = lockoutFor(failures)
        val edit = prefs.edit().putInt(KEY_FAILURES, failures)
        if (lockout > 0) edit.putLong(KEY_UNTIL, now() + lockout)
        edit.apply()
    }

    fun reset() {
        prefs.edit().remove(KEY_FAILURES).remove(KEY_UNTIL).apply()
    }

    companion object {
        const val FREE_TRIES = 5
        const val FIRST_LOCKOUT_MS = 30_000L
        const val MAX_LOCKOUT_MS = 15 * 60_000L
        private const val KEY_FAILURES = "security_pin_failures"
        private const val KEY_UNTIL = "security_pin_lockout_until"

        /** The lockout that the [failures]-th wrong PIN in a row starts. */
        fun lockoutFor(failures: Int): Long {
            if (failures < FREE_TRIES) return 0L
            val doublings = (failures - FREE_TRIES).coerceAtMost(16)
            return (FIRST_LOCKOUT_MS shl doublings).coerceAtMost(MAX_LOCKOUT_MS)
        }
    }
}
