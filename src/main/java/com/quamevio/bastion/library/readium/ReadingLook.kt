package com.quamevio.bastion.library.readium

import android.content.SharedPreferences
import org.readium.r2.navigator.preferences.FontFamily

/**
 * The reader **look**: cosmetic settings (margins, OpenDyslexic font, plain
 * layout, line spacing, smart selection), persisted globally in
 * [SharedPreferences].
 */
data class ReadingLook(
    val margins: Margins = Margins.NORMAL,
    val dyslexicFont: Boolean = false,
    /** Plain layout; line spacing only applies while it is on. */
    val plain: Boolean = false,
    val spacing: Spacing = Spacing.NORMAL,
    val smartSelection: Boolean = false,
) {
    /** The reading margins: a multiplier off the Normal default. */
    enum class Margins(val label: String, val value: Double) {
        /**
         * A multiplier off Normal; e.g. Wide gives 1.9 times the default margin.
         */
        NARROW("Narrow", 0.4),
        NORMAL("Normal", 1.0),
        WIDE("Wide", 1.9),
    }

    /**
     * The reading line spacing: a line-height **multiplier**, or null = the
     * renderer's default (Normal).
     */
    enum class Spacing(val label: String, val value: Double?) {
        /**
         * Null means lineHeight stays null even with plain layout on.
         */
        NORMAL("Normal", null),     // renderer default
        RELAXED("Relaxed", 1.6),
        WIDE("Wide", 2.0),
    }

    /** The font family — OpenDyslexic when chosen, else null = default. */
    val fontFamily: FontFamily?
        get() = if (dyslexicFont) FontFamily.OPEN_DYSLEXIC else null

    /** The line-height multiplier in the plain layout — null = renderer default. */
    val lineHeight: Double?
        get() = if (plain) spacing.value else null

    /**
     * Enums are stored by constant name, so renaming a constant returns saved choices to defaults.
     * apply() writes asynchronously.
     */
    fun save(prefs: SharedPreferences) {
        prefs.edit()
            .putString(KEY_MARGINS, margins.name)
            .putBoolean(KEY_DYSLEXIC, dyslexicFont)
            .putBoolean(KEY_PLAIN, plain)
            .putString(KEY_SPACING, spacing.name)
            .putBoolean(KEY_SMART, smartSelection)
            .apply()
    }

    companion object {
        /**
         * These key strings are persisted; changing one orphans previously saved settings.
         */
        private const val KEY_MARGINS = "lib_readium_margins"
        private const val KEY_DYSLEXIC = "lib_readium_dyslexic_font"
        private const val KEY_PLAIN = "lib_readium_plain_layout"
        private const val KEY_SPACING = "lib_readium_line_spacing"
        private const val KEY_SMART = "lib_readium_smart_selection"

        fun load(prefs: SharedPreferences): ReadingLook = ReadingLook(
            margins = runCatching {
                // A missing key makes `!!` throw and an unknown name makes valueOf throw; either
                // way runCatching falls back to NORMAL.
                Margins.valueOf(prefs.getString(KEY_MARGINS, null)!!)
            }.getOrDefault(Margins.NORMAL),
            dyslexicFont = prefs.getBoolean(KEY_DYSLEXIC, false),
            plain = prefs.getBoolean(KEY_PLAIN, false),
            spacing = runCatching {
                Spacing.valueOf(prefs.getString(KEY_SPACING, null)!!)
            }.getOrDefault(Spacing.NORMAL),
            smartSelection = prefs.getBoolean(KEY_SMART, false),
        )
    }
}
