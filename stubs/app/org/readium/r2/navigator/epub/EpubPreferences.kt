// Stand-in for Readium's EpubPreferences: the reading settings handed to the EPUB navigator.
package org.readium.r2.navigator.epub

import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.Theme

data class EpubPreferences(
    val fontFamily: FontFamily? = null,
    /** A multiple of the normal size. */
    val fontSize: Double? = null,
    /** A line-height multiplier; null for the default. */
    val lineHeight: Double? = null,
    /** A multiple of the normal page margin. */
    val pageMargins: Double? = null,
    val publisherStyles: Boolean? = null,
    val scroll: Boolean? = null,
    val theme: Theme? = null,
)
