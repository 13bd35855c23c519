/*
 * Holds the network gate's disarm and screen-on settings as an immutable value, stores it under
 * four fixed SharedPreferences keys, and builds a one-sentence summary of it. Idle minutes are
 * clamped to MIN_IDLE..MAX_IDLE on load, on save and in every derived value, so those values stay
 * between 1 and 30 minutes.
 */
package com.quamevio.bastion.core.network

import android.content.SharedPreferences

/**
 * User-tunable Network Gate policy, persisted in app prefs.
 *
 *   [scope] — what besides the idle timer disarms the gate: leaving this
 *             screen, leaving the app, or (for `BACKGROUND`) neither.
 *   [disarmAfterTransmit] — automatic disarm after a transfer instead of
 *             staying armed until the user goes dark.
 *   [idleMinutes] — quiet period after the last transfer before it disarms.
 *   [keepScreenOn] — hold the screen awake while a sync runs. Ignored for
 *             `BACKGROUND` scope.
 *
 * Defaults: SCREEN scope, auto-disarm after 10 idle minutes.
 */
data class NetworkGatePolicy(
    val disarmAfterTransmit: Boolean = true,
    val idleMinutes: Int = 10,
    val scope: Scope = Scope.SCREEN,
    val keepScreenOn: Boolean = true,
) {
    enum class Scope { SCREEN, APP, BACKGROUND }

    /** True when this policy actually wants the screen held on. */
    val keepsScreenOn: Boolean get() = keepScreenOn && scope != Scope.BACKGROUND

    /**
     * The minutes are clamped before conversion, so a policy built with 0 or 90 minutes yields 60
     * 000 or 1 800 000 ms. The Long literal keeps the product in Long.
     */
    val idleMillis: Long get() = idleMinutes.coerceIn(MIN_IDLE, MAX_IDLE) * 60_000L

    /** Short, plain-English description of when this policy disarms the gate
     *  and whether the screen is held on during a sync.
     */
    fun describeDisarm(): String {
        // The idle count is clamped the same way as in idleMillis, so the text matches the timer
        // actually used.
        val timer = if (!disarmAfterTransmit) "Stays armed until you Go Dark"
        else "Disarms ${idleMinutes.coerceIn(MIN_IDLE, MAX_IDLE)} min after the last transfer"
        val screenState = when (scope) {
            Scope.SCREEN -> ", or when you leave this screen or the screen turns off"
            Scope.APP -> ", or when you leave the app or the screen turns off"
            // BACKGROUND scope is not tied to any screen or app state.
            Scope.BACKGROUND -> ""
        }
        val pixelNote = if (keepsScreenOn) " The screen stays on while a sync runs." else ""
        // With the defaults this reads "Disarms 10 min after the last transfer, or when you leave
        // this screen or the screen turns off. The screen stays on while a sync runs."
        return "$timer$screenState.$pixelNote"
    }

    companion object {
        const val MIN_IDLE = 1
        const val MAX_IDLE = 30

        private const val KEY_DISARM_AFTER = "gate_disarm_after_transmit"
        private const val KEY_IDLE_MIN = "gate_idle_minutes"
        private const val KEY_SCOPE = "gate_run_scope"
        private const val KEY_KEEP_SCREEN_ON = "gate_keep_screen_on"

        fun load(prefs: SharedPreferences): NetworkGatePolicy = NetworkGatePolicy(
            disarmAfterTransmit = prefs.getBoolean(KEY_DISARM_AFTER, true),
            idleMinutes = prefs.getInt(KEY_IDLE_MIN, 10).coerceIn(MIN_IDLE, MAX_IDLE),
            scope = runCatching { Scope.valueOf(prefs.getString(KEY_SCOPE, Scope.SCREEN.name)!!) }
                .getOrDefault(Scope.SCREEN),
            keepScreenOn = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true),
        )

        /**
         * apply() writes asynchronously. Because the clamped idle value is the one stored, a later
         * load can differ from p only in idleMinutes.
         */
        fun save(prefs: SharedPreferences, p: NetworkGatePolicy) {
            prefs.edit()
                .putBoolean(KEY_DISARM_AFTER, p.disarmAfterTransmit)
                .putInt(KEY_IDLE_MIN, p.idleMinutes.coerceIn(MIN_IDLE, MAX_IDLE))
                .putString(KEY_SCOPE, p.scope.name)
                .putBoolean(KEY_KEEP_SCREEN_ON, p.keepScreenOn)
                .apply()
        }
    }
}
