package com.quamevio.bastion.sync.autosync

import android.content.SharedPreferences

/**
 * Window auto-sync settings: an enabled flag, a start/end time window and a sync interval.
 * Window times are minutes-from-midnight and may wrap midnight (e.g. 22:00→06:00).
 * Persisted in the given prefs. [inWindow] is the pure decision.
 */
data class AutoSyncConfig(
    val enabled: Boolean = false,
    val windowStartMin: Int = 120,  // 02:00 default
    val windowEndMin: Int = 240,    // 04:00
    val intervalMin: Int = 30,
) {
    /** True if [nowMin] falls inside the window, handling a wrap past midnight. */
    fun inWindow(nowMin: Int): Boolean = Companion.inWindow(nowMin, windowStartMin, windowEndMin)

    companion object {
        // These keys are shared by load and save. Renaming one makes load fall back to defaults.
        private const val KEY_ENABLED = "autosync_enabled"
        private const val KEY_START = "autosync_window_start"
        private const val KEY_END = "autosync_window_end"
        private const val KEY_INTERVAL = "autosync_interval_min"

        const val MIN_INTERVAL = 15  // lowest allowed interval, in minutes

        // Stored intervals below MIN_INTERVAL read back as 15, so a stored 5 loads as 15.
        fun load(prefs: SharedPreferences) = AutoSyncConfig(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            windowStartMin = prefs.getInt(KEY_START, 120),
            windowEndMin = prefs.getInt(KEY_END, 240),
            intervalMin = prefs.getInt(KEY_INTERVAL, 30).coerceAtLeast(MIN_INTERVAL),
        )

        // Applies the same floor as load, so the stored value matches what load returns. The prefs
        // write is asynchronous.
        fun save(prefs: SharedPreferences, config: AutoSyncConfig) {
            prefs.edit()
                .putBoolean(KEY_ENABLED, config.enabled)
                .putInt(KEY_START, config.windowStartMin)
                .putInt(KEY_END, config.windowEndMin)
                .putInt(KEY_INTERVAL, config.intervalMin.coerceAtLeast(MIN_INTERVAL))
                .apply()
        }

        /**
         * Pure decision: is [nowMin] inside [startMin, endMin)? Equal start/end → never (an empty,
         * not always-on, window). If start < end the window is a plain day-range; otherwise it
         * wraps midnight.
         */
        fun inWindow(nowMin: Int, startMin: Int, endMin: Int): Boolean = when {
            startMin == endMin -> false
            // Half-open range: with 120..240, minute 120 and 239 are in, 240 is out. A wrapped
            // window such as 1320..360 takes 1400 and 300 but not 360.
            startMin < endMin -> nowMin in startMin until endMin
            else -> nowMin >= startMin || nowMin < endMin
        }
    }
}
