package com.quamevio.bastion.library.pdfsearch

import android.content.SharedPreferences
import com.google.re2j.Pattern
import com.google.re2j.PatternSyntaxException

/**
 * Pattern mode for the library's PDF search, built on RE2j so matching runs in linear time.
 */
object SearchPattern {
    const val PREF = "lib_search_pattern"

    /** Whether pattern mode was left on; off by default. */
    fun remembered(prefs: SharedPreferences): Boolean = prefs.getBoolean(PREF, false)

    fun remember(prefs: SharedPreferences, on: Boolean) {
        prefs.edit().putBoolean(PREF, on).apply()
    }

    enum class Problem(val line: String) {
        INVALID("Not a valid pattern"),
        TOO_MANY("Showing the first 10,000 matches"),
    }

    /** Case-insensitive, with `^` and `$` matching at line ends; null when the pattern is invalid. */
    fun compile(raw: String): Pattern? = try {
        Pattern.compile(raw, Pattern.CASE_INSENSITIVE or Pattern.MULTILINE)
    } catch (e: PatternSyntaxException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Non-empty match ranges in [text], capped at [limit]. */
    fun find(pattern: Pattern, text: CharSequence, limit: Int = MAX_MATCHES): List<IntRange> {
        if (limit <= 0 || text.isEmpty()) return emptyList()
        val matcher = pattern.matcher(text)
        val hits = ArrayList<IntRange>()
        while (hits.size < limit && matcher.find()) {
            if (matcher.end() > matcher.start()) hits.add(matcher.start() until matcher.end())
        }
        return hits
    }

    /** Turns `\r` line ends into `\n`, one convention for display and offsets. */
    fun lineEnds(text: String): String = text.replace('\r', '\n')

    const val MAX_MATCHES = 10_000
}
