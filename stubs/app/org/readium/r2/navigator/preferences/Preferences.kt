// Stand-in for Readium's org.readium.r2.navigator.preferences values.
package org.readium.r2.navigator.preferences

enum class Theme { LIGHT, DARK, SEPIA }

/**
 * Only three named families here; Readium has more, such as MONOSPACE.
 */
data class FontFamily(val name: String) {
    companion object {
        val OPEN_DYSLEXIC = FontFamily("OpenDyslexic")
        val SERIF = FontFamily("serif")
        val SANS_SERIF = FontFamily("sans-serif")
    }
}
