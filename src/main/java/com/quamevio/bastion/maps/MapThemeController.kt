package com.quamevio.bastion.maps

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Map tile theme: whether the map uses the light or dark palette,
 * persisted in SharedPreferences.
 */
object MapThemeController {
    private const val PREFS_NAME = "bastion_prefs"
    const val KEY_DARK = "map_theme_dark"

    private var prefs: SharedPreferences? = null

    /**
     * `null` = never set — distinguishes "operator never touched this" from an
     * explicit choice.
     */
    private val _dark = MutableStateFlow<Boolean?>(null)
    val dark: StateFlow<Boolean?> = _dark.asStateFlow()

    fun init(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        // contains() keeps null for "never set". The getBoolean default is never used because the
        // key exists.
        _dark.value = if (preferences.contains(KEY_DARK)) preferences.getBoolean(KEY_DARK, true) else null
    }

    fun toggle(currentlyDark: Boolean) {
        // The caller supplies the effective state because _dark may still be null.
        val next = !currentlyDark
        _dark.value = next
        // prefs is null before init, so a toggle made then is not persisted.
        prefs?.edit()?.putBoolean(KEY_DARK, next)?.apply()
    }
}
