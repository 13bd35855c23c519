package com.quamevio.bastion.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-wide theme preference — SYSTEM (follow the platform), LIGHT, or
 * DARK — stored in the `bastion_prefs` `SharedPreferences` file and exposed
 * as a read-only `StateFlow`.
 */
object ThemeController {
    enum class Mode { SYSTEM, LIGHT, DARK }

    private const val PREFS_NAME = "bastion_prefs"
    const val KEY_MODE = "ui_theme_mode"

    /**
     * Starts as SYSTEM so collectors have a value before init loads the stored one.
     */
    private val _mode = MutableStateFlow(Mode.SYSTEM)
    val mode: StateFlow<Mode> = _mode.asStateFlow()

    /**
     * Null until init runs; setMode before then updates the flow but persists nothing.
     */
    private var prefs: android.content.SharedPreferences? = null

    /** Loads the stored mode and keeps the preferences for later writes. */
    fun init(context: Context) {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = sharedPrefs
        // `valueOf` throws if KEY_MODE holds an unknown constant; fall back
        // to SYSTEM rather than crash.
        _mode.value = runCatching {
            Mode.valueOf(sharedPrefs.getString(KEY_MODE, Mode.SYSTEM.name)!!)
        }.getOrDefault(Mode.SYSTEM)
    }

    fun setMode(mode: Mode) {
        _mode.value = mode
        // The flow updates first so collectors see the new mode at once; apply writes to disk
        // asynchronously.
        prefs?.edit()?.putString(KEY_MODE, mode.name)?.apply()
    }
}
